/*
 * Binds a partner panel layout to three inputs (an online flag, a click listener and a partner
 * profile) and copies them into its views. Each setter stores its value, sets its own bit in
 * mDirtyFlags under the object lock, announces the change and asks for a rebind. executeBindings
 * later takes and clears every bit in one step and updates only the views whose inputs changed.
 * The static inflate and bind methods build an instance from the partial_partner layout, and the
 * constructor marks everything dirty so the first pass fills every view.
 */
package com.misalio.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.misalio.BR;
import com.misalio.R;
import com.misalio.custom_views.HeartBeatView;
import com.misalio.custom_views.UserPhotoView;
import com.misalio.model.Profile;

public class PartialPartnerBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps two view ids to slots in the bindings array, so ivPartner and viewHeartBeat land at
     * indexes 5 and 6; the constructor's casts rely on these indexes.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.iv_partner, 5);
        sViewsWithIds.put(R.id.view_heart_beat, 6);
    }
    // views
    @NonNull
    public final AppCompatButton btnNudge;
    @NonNull
    public final UserPhotoView ivPartner;
    @NonNull
    private final ConstraintLayout rootLayout;
    @NonNull
    private final TextView tvWeWillLetPartnerKnow;
    @NonNull
    public final TextView tvConnectionStatus;
    @NonNull
    public final TextView tvPartnerName;
    @NonNull
    public final HeartBeatView viewHeartBeat;
    // variables
    @Nullable
    private boolean mIsPartnerOnline;
    /**
     * Dirty bit 0x2, tested by the 0xa group in executeBindings.
     */
    @Nullable
    private View.OnClickListener mListener;
    /**
     * Dirty bit 0x4, tested by the 0xc group in executeBindings.
     */
    @Nullable
    private Profile mPartner;
    // listeners
    private OnClickListenerImpl mListenerImpl;
    // dirty flag
    private long mDirtyFlags = -1L;

    /**
     * Slots 0 to 4 are the views whose tags are cleared here, while slots 5 and 6 come from
     * sViewsWithIds and keep their tags. Each cast assumes the layout puts that view type at that
     * index.
     */
    public PartialPartnerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count 7 must exceed the highest index read below, which is 6.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.btnNudge = (AppCompatButton) bindings[1];
        this.btnNudge.setTag(null);
        this.ivPartner = (UserPhotoView) bindings[5];
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.tvWeWillLetPartnerKnow = (TextView) bindings[4];
        this.tvWeWillLetPartnerKnow.setTag(null);
        this.tvConnectionStatus = (TextView) bindings[3];
        this.tvConnectionStatus.setTag(null);
        this.tvPartnerName = (TextView) bindings[2];
        this.tvPartnerName.setTag(null);
        this.viewHeartBeat = (HeartBeatView) bindings[6];
        setRootTag(root);
        // Called last, so the rebind it requests sees every view field already assigned.
        invalidateAll();
    }

    /**
     * Sets only 0x8, a bit no setter uses. The masks 0x9, 0xa and 0xc all contain it, so the next
     * pass rewrites every view. Because every group runs anyway, assigning instead of OR-ing loses
     * nothing.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    /**
     * True while any bit is set, including the 0x8 left by the constructor until the first pass
     * runs.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // These ids must match the ones passed to notifyPropertyChanged. An unknown id returns
        // false. A null passed for isPartnerOnline fails when the Boolean is unboxed.
        if (BR.isPartnerOnline == variableId) {
            setIsPartnerOnline((Boolean) variable);
        }
        else if (BR.listener == variableId) {
            setListener((View.OnClickListener) variable);
        }
        else if (BR.partner == variableId) {
            setPartner((Profile) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Example: setIsPartnerOnline(true) then setPartner(p) before a pass leaves mDirtyFlags at
     * 0x5. The next pass then updates the status text and both partner texts, but not the button
     * listener, since 0x5 & 0xa is 0.
     */
    public void setIsPartnerOnline(boolean IsPartnerOnline) {
        this.mIsPartnerOnline = IsPartnerOnline;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.isPartnerOnline);
        super.requestRebind();
    }
    public boolean getIsPartnerOnline() {
        return mIsPartnerOnline;
    }
    public void setListener(@Nullable View.OnClickListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }
    @Nullable
    public View.OnClickListener getListener() {
        return mListener;
    }
    public void setPartner(@Nullable Profile Partner) {
        this.mPartner = Partner;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.partner);
        super.requestRebind();
    }
    @Nullable
    public Profile getPartner() {
        return mPartner;
    }

    /**
     * Returns false for every field change, so only the setters and invalidateAll mark this
     * binding dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Copies and zeroes mDirtyFlags inside the lock, so a setter running during this pass sets
     * bits for the next pass instead of being lost. Each group runs when its mask meets a set bit:
     * 0x9 for the online flag, 0xa for the listener and 0xc for the partner, each also containing
     * the 0x8 full-refresh bit. Example: flags 0x4 give 0x4&0x9 = 0 and 0x4&0xa = 0 but 0x4&0xc =
     * 4, so only the two partner texts change.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean isPartnerOnline = mIsPartnerOnline;
        java.lang.String tvConnectionStatusAndroidStringOnlineTvConnectionStatusAndroidStringOffline = null;
        android.view.View.OnClickListener listener = mListener;
        android.view.View.OnClickListener listenerOnClickAndroidViewViewOnClickListener = null;
        com.misalio.model.Profile partner = mPartner;
        java.lang.String partnerName = null;
        java.lang.String weWillLetPartnerKnowText = null;

        if ((dirtyFlags & 0x9L) != 0) {



                // Bits 0x20 and 0x10 record which branch was taken; nothing later in this method
                // reads them.
                if (isPartnerOnline) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }


                // read isPartnerOnline ? @string/online : @string/offline
                tvConnectionStatusAndroidStringOnlineTvConnectionStatusAndroidStringOffline = ((isPartnerOnline) ? (tvConnectionStatus.getResources().getString(R.string.online)) : (tvConnectionStatus.getResources().getString(R.string.offline)));
        }
        if ((dirtyFlags & 0xaL) != 0) {



                // With a null listener the local stays null, so the button's click listener is
                // cleared below. Otherwise one wrapper is created on first use and reused, with
                // only its target replaced.
                if (listener != null) {
                    // read (listener::onClick).setValue(listener)
                    listenerOnClickAndroidViewViewOnClickListener = (((mListenerImpl == null) ? (mListenerImpl = new OnClickListenerImpl()) : mListenerImpl).setValue(listener));
                }
        }
        // A null partner gives a null partnerName, which is then passed as the format argument and
        // also set as the name text.
        if ((dirtyFlags & 0xcL) != 0) {



                        // read (partner) != null
                        boolean partnerJavaLangObjectNull = (partner) != (null);
                        // read (partner) != null ? (partner).getName() : null
                        partnerName = ((partnerJavaLangObjectNull) ? (partner.getName()) : (null));


                // read String.format(@string/we_will_let_partner_know, partnerName)
                weWillLetPartnerKnowText = String.format((this.tvWeWillLetPartnerKnow.getResources().getString(R.string.we_will_let_partner_know)), (partnerName));
        }
        // batch finished
        if ((dirtyFlags & 0xaL) != 0) {

                this.btnNudge.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0xcL) != 0) {

                // Both texts depend only on partner, so they share the 0xc group.
                android.databinding.adapters.TextViewBindingAdapter.setText(this.tvWeWillLetPartnerKnow, weWillLetPartnerKnowText);
                android.databinding.adapters.TextViewBindingAdapter.setText(this.tvPartnerName, partnerName);
        }
        if ((dirtyFlags & 0x9L) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.tvConnectionStatus, tvConnectionStatusAndroidStringOnlineTvConnectionStatusAndroidStringOffline);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * Target that clicks are forwarded to; replaced on each setValue call.
         */
        private android.view.View.OnClickListener value;
        /**
         * Returns null for a null target, so the result can go straight to setOnClickListener and
         * clear the listener.
         */
        public OnClickListenerImpl setValue(android.view.View.OnClickListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the click, with the same view, to the current target.
            this.value.onClick(arg0); 
        }
    }
    // Utils
    @NonNull
    public static PartialPartnerBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent held by DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static PartialPartnerBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates partial_partner and creates the binding; the cast assumes that
        // layout maps to this class.
        return (PartialPartnerBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.partial_partner, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static PartialPartnerBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static PartialPartnerBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and unattached, then goes through bind, which checks the root
        // tag.
        return bind(inflater.inflate(R.layout.partial_partner, null, false), bindingComponent);
    }
    @NonNull
    public static PartialPartnerBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static PartialPartnerBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root tagged layout/partial_partner_0 is accepted. Any other tag, null included,
        // throws before a binding is built.
        if (!"layout/partial_partner_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new PartialPartnerBinding(bindingComponent, view);
    }

}
