/*
 * Binds the view_user_bar layout to three variables: an online flag, a click listener and a user
 * Profile. Each setter stores its value, ORs its own bit into the shared dirty mask and requests a
 * rebind. executeBindings snapshots and clears that mask. It then computes and applies each
 * section only when that section's bit or the full-refresh bit is set. The sections are the status
 * text from the flag, the photo's click listener through a reused wrapper, and the name text from
 * the profile. The battery and signal views are mapped and exposed but are not bound by any
 * expression here.
 */
package com.misalio.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalio.BR;
import com.misalio.R;
import com.misalio.custom_views.BatteryView;
import com.misalio.custom_views.SignalView;
import com.misalio.custom_views.UserPhotoView;
import com.misalio.model.Profile;

/**
 * Binds the view_user_bar layout. Dirty bits: 0x1 isUserOnline, 0x2 listener, 0x4 user, and 0x8
 * forces every section to refresh.
 */
public class ViewUserBarBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The battery and signal views have ids but no expressions, so they take slots 4 and 5
        // after the tagged views 0 to 3.
        sViewsWithIds.put(R.id.view_battery, 4);
        sViewsWithIds.put(R.id.view_signal, 5);
    }
    // views
    @NonNull
    public final UserPhotoView ivUser;
    @NonNull
    private final LinearLayout rootLayout;
    @NonNull
    public final TextView tvUserConnectionStatus;
    @NonNull
    public final TextView tvUserName;
    /**
     * Exposed so callers can update it directly, since no expression targets it.
     */
    @NonNull
    public final BatteryView viewBattery;
    @NonNull
    public final SignalView viewSignal;
    // variables
    @Nullable
    private boolean mIsUserOnline;
    /**
     * A null value clears the photo's click listener on the next pass.
     */
    @Nullable
    private View.OnClickListener mListener;
    /**
     * A null user binds a null name without calling getName.
     */
    @Nullable
    private Profile mUser;
    // listeners
    private OnClickListenerImpl mListenerImpl;
    // dirty flag
    private long mDirtyFlags = -1L;

    public ViewUserBarBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Six slots: root 0, photo 1, name 2 and status 3, then the id-only battery 4 and signal
        // 5.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.ivUser = (UserPhotoView) bindings[1];
        this.ivUser.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.tvUserConnectionStatus = (TextView) bindings[3];
        this.tvUserConnectionStatus.setTag(null);
        this.tvUserName = (TextView) bindings[2];
        this.tvUserName.setTag(null);
        this.viewBattery = (BatteryView) bindings[4];
        // Only views found by binding tags have their tags cleared; battery and signal are left as
        // found.
        this.viewSignal = (SignalView) bindings[5];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is part of every mask checked in executeBindings (0x9, 0xa, 0xc).
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any pending bit counts, whether set by a setter or by invalidateAll, until
            // executeBindings clears the mask.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Each known id is routed to its setter with a cast. A null for isUserOnline fails when
        // the Boolean is unboxed, and an unknown id returns false without changing state.
        if (BR.isUserOnline == variableId) {
            setIsUserOnline((Boolean) variable);
        }
        else if (BR.listener == variableId) {
            setListener((View.OnClickListener) variable);
        }
        else if (BR.user == variableId) {
            setUser((Profile) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setIsUserOnline(boolean IsUserOnline) {
        this.mIsUserOnline = IsUserOnline;
        synchronized(this) {
            // Bit 0x1 falls only in the 0x9 mask, so only the status text is recomputed.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.isUserOnline);
        super.requestRebind();
    }
    public boolean getIsUserOnline() {
        return mIsUserOnline;
    }
    public void setListener(@Nullable View.OnClickListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            // Bit 0x2 falls only in the 0xa mask, so only the photo's listener is touched.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }
    @Nullable
    public View.OnClickListener getListener() {
        return mListener;
    }
    public void setUser(@Nullable Profile User) {
        this.mUser = User;
        synchronized(this) {
            // Bit 0x4 falls only in the 0xc mask, so only the name text is touched.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.user);
        super.requestRebind();
    }
    @Nullable
    public Profile getUser() {
        return mUser;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No field is registered for observation here. Changes inside a Profile that is already
        // set are therefore picked up only by calling setUser again.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Because the mask is cleared under the lock, a setter called during this pass sets a
            // new bit and triggers another pass.
            mDirtyFlags = 0;
        }
        // The variables are copied to locals, so each section uses the value read at this point.
        boolean isUserOnline = mIsUserOnline;
        java.lang.String tvUserConnectionStatusAndroidStringOnlineTvUserConnectionStatusAndroidStringOffline = null;
        android.view.View.OnClickListener listener = mListener;
        android.view.View.OnClickListener listenerOnClickAndroidViewViewOnClickListener = null;
        com.misalio.model.Profile user = mUser;
        java.lang.String userName = null;

        // Runs on 0x1 (flag set) or 0x8 (full refresh); for example, after only setUser the mask
        // is 0x4 and this section is skipped. The text comes from the status view's resources: the
        // online string when true, the offline string when false.
        if ((dirtyFlags & 0x9L) != 0) {



                if (isUserOnline) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }


                // read isUserOnline ? @string/online : @string/offline
                tvUserConnectionStatusAndroidStringOnlineTvUserConnectionStatusAndroidStringOffline = ((isUserOnline) ? (tvUserConnectionStatus.getResources().getString(R.string.online)) : (tvUserConnectionStatus.getResources().getString(R.string.offline)));
        }
        // Runs on 0x2 or 0x8. A null listener leaves the local null, so the photo's listener is
        // cleared.
        if ((dirtyFlags & 0xaL) != 0) {



                // The wrapper is created on first use and reused afterwards; setValue returns it
                // for a non-null listener.
                if (listener != null) {
                    // read (listener::onClick).setValue(listener)
                    listenerOnClickAndroidViewViewOnClickListener = (((mListenerImpl == null) ? (mListenerImpl = new OnClickListenerImpl()) : mListenerImpl).setValue(listener));
                }
        }
        // Runs on 0x4 or 0x8; a null user gives a null name instead of a call to getName.
        if ((dirtyFlags & 0xcL) != 0) {



                        // read (user) != null
                        boolean userJavaLangObjectNull = (user) != (null);
                        // read (user) != null ? (user).getName() : null
                        userName = ((userJavaLangObjectNull) ? (user.getName()) : (null));
        }
        // batch finished
        if ((dirtyFlags & 0xaL) != 0) {

                // Views are touched only after every value is computed, and each is applied under
                // the same mask that computed it.
                this.ivUser.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0xcL) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.tvUserName, userName);
        }
        if ((dirtyFlags & 0x9L) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.tvUserConnectionStatus, tvUserConnectionStatusAndroidStringOnlineTvUserConnectionStatusAndroidStringOffline);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * Holds the listener that clicks are forwarded to; it is set again on each pass that has a
         * non-null listener.
         */
        private android.view.View.OnClickListener value;
        public OnClickListenerImpl setValue(android.view.View.OnClickListener value) {
            this.value = value;
            // Returns null for a null value, so the caller clears the photo's listener instead of
            // installing an empty wrapper.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Passes the clicked view straight to the stored listener.
            this.value.onClick(arg0); 
        }
    }
    // Utils
    @NonNull
    public static ViewUserBarBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ViewUserBarBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates view_user_bar under the given parent and returns its binding.
        return (ViewUserBarBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.view_user_bar, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ViewUserBarBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ViewUserBarBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates the layout detached from any parent, then binds the new root.
        return bind(inflater.inflate(R.layout.view_user_bar, null, false), bindingComponent);
    }
    @NonNull
    public static ViewUserBarBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ViewUserBarBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root tagged with this layout's tag is accepted; any other view throws before any
        // mapping.
        if (!"layout/view_user_bar_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewUserBarBinding(bindingComponent, view);
    }

}
