/*
 * Binds a toolbar layout to a click listener and a ToolbarState, showing the settings button only
 * for SETTINGS and the skip button only for SKIP. Setters store the value, set their dirty bit
 * under the object lock, announce the change and request a rebind. executeBindings takes and
 * clears the bits and updates only the affected views. Both buttons share one listener, and the
 * static inflate and bind methods build an instance from the partial_toolbar layout.
 */
package com.misalio.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misalio.BR;
import com.misalio.R;
import com.misalio.enums.ToolbarState;

public class PartialToolbarBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * No view is looked up by id; all three come from slots 0 to 2, whose tags the constructor
     * clears.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    public final ImageView btnSettings;
    @NonNull
    public final TextView btnSkip;
    @NonNull
    private final RelativeLayout rootLayout;
    // variables
    @Nullable
    private View.OnClickListener mListener;
    /**
     * Dirty bit 0x2, tested by the 0x6 group in executeBindings.
     */
    @Nullable
    private ToolbarState mToolbarState;
    // listeners
    private OnClickListenerImpl mListenerImpl;
    // dirty flag
    private long mDirtyFlags = -1L;

    public PartialToolbarBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count 3 covers indexes 0 to 2; each cast assumes that view type at that index.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.btnSettings = (ImageView) bindings[1];
        this.btnSettings.setTag(null);
        this.btnSkip = (TextView) bindings[2];
        this.btnSkip.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Runs after all view fields are set, so the first pass it requests can write to them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 lies in both masks 0x5 and 0x6, so the next pass sets listeners and
                // visibility on both buttons.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True until a pass clears the bits, including right after construction.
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
        // These ids must match those passed to notifyPropertyChanged. Any other id is left unset
        // and returns false.
        if (BR.listener == variableId) {
            setListener((View.OnClickListener) variable);
        }
        else if (BR.toolbarState == variableId) {
            setToolbarState((ToolbarState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setListener(@Nullable View.OnClickListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }
    @Nullable
    public View.OnClickListener getListener() {
        return mListener;
    }
    /**
     * A null state is accepted, and on the next pass it hides both buttons.
     */
    public void setToolbarState(@Nullable ToolbarState ToolbarState) {
        this.mToolbarState = ToolbarState;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.toolbarState);
        super.requestRebind();
    }
    @Nullable
    public ToolbarState getToolbarState() {
        return mToolbarState;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, so only the setters and invalidateAll trigger a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Zeroes mDirtyFlags in the lock before computing, so a setter called during the pass is
        // kept for the next one. Mask 0x5 covers the listener bit and the full-refresh bit; 0x6
        // covers the state bit and the full-refresh bit. Example: after setToolbarState alone the
        // flags are 0x2, so 0x2&0x5 = 0 leaves the listeners untouched and 0x2&0x6 = 2 recomputes
        // both visibilities.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener listener = mListener;
        com.misalio.enums.ToolbarState toolbarState = mToolbarState;
        android.view.View.OnClickListener listenerOnClickAndroidViewViewOnClickListener = null;
        boolean toolbarStateNullableToolbarStateSKIP = false;
        boolean toolbarStateNullableToolbarStateSETTINGS = false;
        int btnSettingsVisibility = 0;
        int btnSkipVisibility = 0;

        if ((dirtyFlags & 0x5L) != 0) {
            // A null listener leaves the local null, which clears both buttons' listeners below.
            // Otherwise the one wrapper, created on first use, is reused.
            if (listener != null) {
                // read (listener::onClick).setValue(listener)
                listenerOnClickAndroidViewViewOnClickListener = ((mListenerImpl == null) ? (mListenerImpl = new OnClickListenerImpl()) : mListenerImpl).setValue(listener);
            }
        }
        // Compares enum identity, so a null state matches neither value. Example: SKIP gives
        // settings GONE and skip VISIBLE, while null gives GONE for both.
        if ((dirtyFlags & 0x6L) != 0) {



                        // read (toolbarState) == (ToolbarState.SETTINGS)
                        toolbarStateNullableToolbarStateSETTINGS = (toolbarState) == (com.misalio.enums.ToolbarState.SETTINGS);
                        // read (toolbarState) == (ToolbarState.SKIP)
                        toolbarStateNullableToolbarStateSKIP = (toolbarState) == (com.misalio.enums.ToolbarState.SKIP);
                // This test repeats the enclosing one, so it always passes here. Bits 0x40 and
                // 0x20 only record the branch, and nothing later reads them.
                if((dirtyFlags & 0x6L) != 0) {
                    if(toolbarStateNullableToolbarStateSETTINGS) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }
                // Same pattern, with 0x10 and 0x8 recording the SKIP test.
                if((dirtyFlags & 0x6L) != 0) {
                    if(toolbarStateNullableToolbarStateSKIP) {
                            dirtyFlags |= 0x10L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }


                    // read (toolbarState) == (ToolbarState.SETTINGS) ? View.VISIBLE : View.GONE
                    btnSettingsVisibility = ((toolbarStateNullableToolbarStateSETTINGS) ? (View.VISIBLE) : (View.GONE));
                    // read (toolbarState) == (ToolbarState.SKIP) ? View.VISIBLE : View.GONE
                    btnSkipVisibility = ((toolbarStateNullableToolbarStateSKIP) ? (View.VISIBLE) : (View.GONE));
        }
        // batch finished
        if ((dirtyFlags & 0x5L) != 0) {

                // Both buttons get the same wrapper, so the shared listener can tell them apart
                // only by the view passed to onClick.
                this.btnSettings.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
                this.btnSkip.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x6L) != 0) {

                // GONE removes the hidden button from layout instead of keeping its space.
                this.btnSettings.setVisibility(btnSettingsVisibility);
                this.btnSkip.setVisibility(btnSkipVisibility);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * Target that clicks are forwarded to; replaced on each setValue call.
         */
        private android.view.View.OnClickListener value;
        /**
         * Returns null for a null target, so setOnClickListener receives null and clears the
         * listener.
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
    public static PartialToolbarBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static PartialToolbarBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates partial_toolbar and creates the binding; the cast assumes that
        // layout maps to this class.
        return (PartialToolbarBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.partial_toolbar, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static PartialToolbarBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static PartialToolbarBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and unattached, then relies on bind to check the root tag.
        return bind(inflater.inflate(R.layout.partial_toolbar, null, false), bindingComponent);
    }
    @NonNull
    public static PartialToolbarBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static PartialToolbarBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root tagged layout/partial_toolbar_0 is accepted. Any other tag, null included,
        // throws before a binding is built.
        if (!"layout/partial_toolbar_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new PartialToolbarBinding(bindingComponent, view);
    }

}
