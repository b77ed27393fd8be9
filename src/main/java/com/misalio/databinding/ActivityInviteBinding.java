package com.misalio.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalio.BR;
import com.misalio.R;
import com.misalio.custom_views.FormInputEditText;
import com.misalio.enums.ToolbarState;

/**
 * Binds the activity_invite layout. Dirty bits: 0x1 listener, 0x2 toolbarState, 0x4 inviteCode,
 * and 0x8 forces every section to refresh. The included partial_toolbar gets its own binding,
 * which receives the same listener and toolbarState.
 */
public class ActivityInviteBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The toolbar is included directly under the root (slot 0), so mapBindings finds it among
        // the root's children by its own root tag and binds it into slot 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0,
            new String[] {"partial_toolbar"},
            new int[] {1},
            new int[] {R.layout.partial_toolbar});
        // The code field has an id but no expression. Its slot 4 follows the tagged views 0 to 3,
        // so the binding array needs 5 entries.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.et_code, 4);
    }
    // views
    @NonNull
    public final Button btnConnect;
    @NonNull
    public final FormInputEditText etCode;
    @NonNull
    private final LinearLayout rootLayout;
    @NonNull
    private final PartialToolbarBinding toolbar;
    @NonNull
    public final TextView tvInviteCode;
    // variables
    @Nullable
    private View.OnClickListener mListener;
    @Nullable
    private ToolbarState mToolbarState;
    @Nullable
    private String mInviteCode;
    // listeners
    private OnClickListenerImpl mListenerImpl;
    // dirty flag
    private long mDirtyFlags = -1L;

    public ActivityInviteBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.btnConnect = (Button) bindings[3];
        this.btnConnect.setTag(null);
        this.etCode = (FormInputEditText) bindings[4];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.toolbar = (PartialToolbarBinding) bindings[1];
        this.tvInviteCode = (TextView) bindings[2];
        this.tvInviteCode.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is set by no setter, but it is part of every mask checked in executeBindings
                // (0x9, 0xa, 0xc), so a full invalidation recomputes all three groups.
                mDirtyFlags = 0x8L;
        }
        toolbar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A change waiting in the included toolbar counts as pending here too.
        if (toolbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 5, 8 and 13 must match those passed to notifyPropertyChanged. Any other id is left
        // unset and returns false.
        if (BR.inviteCode == variableId) {
            setInviteCode((String) variable);
        }
        else if (BR.listener == variableId) {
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

    /**
     * The listener serves the connect button and, through the toolbar binding, the toolbar's
     * buttons, so it has to tell them apart by the view it receives.
     */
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
    public void setInviteCode(@Nullable String InviteCode) {
        this.mInviteCode = InviteCode;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.inviteCode);
        super.requestRebind();
    }
    @Nullable
    public String getInviteCode() {
        return mInviteCode;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener listener = mListener;
        com.misalio.enums.ToolbarState toolbarState = mToolbarState;
        java.lang.String inviteCode = mInviteCode;
        android.view.View.OnClickListener listenerOnClickAndroidViewViewOnClickListener = null;

        if ((dirtyFlags & 0x9L) != 0) {
            if (listener != null) {
                // read (listener::onClick).setValue(listener)
                listenerOnClickAndroidViewViewOnClickListener = ((mListenerImpl == null) ? (mListenerImpl = new OnClickListenerImpl()) : mListenerImpl).setValue(listener);
            }
        }
        // batch finished
        if ((dirtyFlags & 0x9L) != 0) {

                // A null listener clears the button's click listener and the toolbar's.
                this.btnConnect.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
                this.toolbar.setListener(listener);
        }
        if ((dirtyFlags & 0xaL) != 0) {

                this.toolbar.setToolbarState(toolbarState);
        }
        if ((dirtyFlags & 0xcL) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.tvInviteCode, inviteCode);
        }
        // The toolbar applies what it was just given in this same pass.
        toolbar.executePendingBindings();
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private android.view.View.OnClickListener value;
        /**
         * Returns null for a null listener so the caller installs no listener. As a result,
         * onClick is only reachable with a non-null value.
         */
        public OnClickListenerImpl setValue(android.view.View.OnClickListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClick(arg0); 
        }
    }
    // Utils
    @NonNull
    public static ActivityInviteBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityInviteBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ActivityInviteBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.activity_invite, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityInviteBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityInviteBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.activity_invite, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityInviteBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityInviteBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Only the root of activity_invite carries this tag; any other view is rejected
        // before its children are mapped.
        if (!"layout/activity_invite_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityInviteBinding(bindingComponent, view);
    }

}
