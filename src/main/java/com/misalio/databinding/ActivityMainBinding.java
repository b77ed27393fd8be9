/*
 * Binds the main screen: a swipe-to-refresh container around a content column that holds four
 * included sections, each with its own binding, plus a sensor status text and a heart view. Three
 * setters store a click listener, a refresh listener and a sensor state, and each one sets its own
 * bit, notifies observers and requests a rebind. executeBindings copies and clears the bits, then
 * updates only the parts whose mask matches. The state's message resource and color go to the
 * text, the click listener goes to every included binding, and the refresh listener goes to the
 * container. The included bindings then execute at the end.
 */
package com.misalio.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalio.BR;
import com.misalio.R;
import com.misalio.custom_views.HeartBeatView;
import com.misalio.enums.HeartBeatSensorState;

/**
 * Binds the activity_main layout and the four layouts it includes. Dirty bits: 0x1 listener,
 * 0x2 refreshListener, 0x4 sensorState, and 0x8 forces every section to refresh. The listener is
 * handed on to every included layout.
 */
public class ActivityMainBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // An include is found by its root's "layout/<name>_0" tag among the children of a bound
        // view, so all four sit directly in the content layout (slot 1). They must be listed in
        // the order they appear there.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        // The slot array places the toolbar at 2, the user bar at 3, the partner section at 5 and
        // the invite section at 6, leaving 4 for the sensor text.
        sIncludes.setIncludes(1,
            new String[] {"partial_toolbar", "view_user_bar", "partial_partner", "partial_invite"},
            new int[] {2, 3, 5, 6},
            new int[] {R.layout.partial_toolbar, R.layout.view_user_bar, R.layout.partial_partner, R.layout.partial_invite});
        sViewsWithIds = new SparseIntArray();
        // The heart view has an id but no expressions, so it takes slot 7 after the others.
        sViewsWithIds.put(R.id.view_user_heart_beat, 7);
    }
    // views
    @NonNull
    private final LinearLayout contentLayout;
    @NonNull
    public final PartialInviteBinding invite;
    @NonNull
    public final PartialPartnerBinding partner;
    @NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;
    @NonNull
    public final PartialToolbarBinding toolbar;
    @NonNull
    public final TextView tvSensorState;
    @NonNull
    public final ViewUserBarBinding userBar;
    @NonNull
    public final HeartBeatView viewUserHeartBeat;
    // variables
    @Nullable
    private View.OnClickListener mListener;
    @Nullable
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener;
    @Nullable
    private HeartBeatSensorState mSensorState;
    // dirty flag
    private long mDirtyFlags = -1L;

    public ActivityMainBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Eight slots: 0 the refresh container, 1 the content column, 4 the sensor text, 7 the
        // heart view, and the four included bindings in theirs.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.contentLayout = (LinearLayout) bindings[1];
        this.contentLayout.setTag(null);
        this.invite = (PartialInviteBinding) bindings[6];
        // Registers the include as contained by this binding, so its rebind requests come here and
        // it is run from this binding's executeBindings.
        setContainedBinding(this.invite);
        this.partner = (PartialPartnerBinding) bindings[5];
        setContainedBinding(this.partner);
        this.swipeRefreshLayout = (SwipeRefreshLayout) bindings[0];
        this.swipeRefreshLayout.setTag(null);
        this.toolbar = (PartialToolbarBinding) bindings[2];
        setContainedBinding(this.toolbar);
        this.tvSensorState = (TextView) bindings[4];
        this.tvSensorState.setTag(null);
        this.userBar = (ViewUserBarBinding) bindings[3];
        setContainedBinding(this.userBar);
        this.viewUserHeartBeat = (HeartBeatView) bindings[7];
        // Stores the binding on the root, then marks all of it and each include dirty for a
        // complete first pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is part of every mask checked in executeBindings (0x9, 0xa, 0xc) and also
                // sets the constant toolbar state.
                mDirtyFlags = 0x8L;
        }
        // The includes get their own full invalidation, so a full refresh here also redraws
        // everything inside them, not only the values this binding passes in.
        toolbar.invalidateAll();
        userBar.invalidateAll();
        partner.invalidateAll();
        invite.invalidateAll();
        requestRebind();
    }

    /**
     * A change inside an included layout only asks this binding to rebind, so its pending state
     * counts here too. Otherwise the rebind would stop before reaching it.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The includes are checked in order, and the first one with pending work ends the search.
        if (toolbar.hasPendingBindings()) {
            return true;
        }
        if (userBar.hasPendingBindings()) {
            return true;
        }
        if (partner.hasPendingBindings()) {
            return true;
        }
        if (invite.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Three variable ids are accepted and any other returns false; a value of the wrong type
        // fails its cast.
        if (BR.listener == variableId) {
            setListener((View.OnClickListener) variable);
        }
        else if (BR.refreshListener == variableId) {
            setRefreshListener((SwipeRefreshLayout.OnRefreshListener) variable);
        }
        else if (BR.sensorState == variableId) {
            setSensorState((HeartBeatSensorState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setListener(@Nullable View.OnClickListener Listener) {
        this.mListener = Listener;
        // Setting the field first means a pass that sees 0x1 already finds the new listener.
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
    public void setRefreshListener(@Nullable SwipeRefreshLayout.OnRefreshListener RefreshListener) {
        this.mRefreshListener = RefreshListener;
        synchronized(this) {
            // Bit 0x2 reaches only the 0xa mask, so a new refresh listener changes the container
            // and nothing else.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.refreshListener);
        super.requestRebind();
    }
    @Nullable
    public SwipeRefreshLayout.OnRefreshListener getRefreshListener() {
        return mRefreshListener;
    }
    public void setSensorState(@Nullable HeartBeatSensorState SensorState) {
        this.mSensorState = SensorState;
        synchronized(this) {
            // Bit 0x4 reaches only the 0xc mask, so the text is recomputed while the listeners are
            // left as they are.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.sensorState);
        super.requestRebind();
    }
    @Nullable
    public HeartBeatSensorState getSensorState() {
        return mSensorState;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so this never requests a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the bits under the lock lets a setter running during this pass
            // leave its bit for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener listener = mListener;
        android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener refreshListener = mRefreshListener;
        com.misalio.enums.HeartBeatSensorState sensorState = mSensorState;
        java.lang.String sensorStateMessage = null;
        // For a null state the color stays 0, which setTextColor applies as a fully transparent
        // ARGB value.
        int sensorStateColor = 0;

        // Example: setSensorState alone leaves 0x4. Since 0x4 & 0xc is 4, the text section runs.
        // Since 0x4 & 0x9 and 0x4 & 0xa are both 0, neither the includes nor the container get
        // their listeners again.
        if ((dirtyFlags & 0xcL) != 0) {



                // A null state leaves the text empty.
                if (sensorState != null) {
                    // read sensorState.color
                    sensorStateColor = sensorState.color;
                    // read @string/(sensorState.message)
                    sensorStateMessage = tvSensorState.getResources().getString(sensorState.message);
                }
        }
        // batch finished
        if ((dirtyFlags & 0x8L) != 0) {

                // The main screen's toolbar always shows the settings button.
                this.toolbar.setToolbarState(com.misalio.enums.ToolbarState.SETTINGS);
        }
        // On 0x1 or 0x8 the same click listener, null included, is handed to all four includes.
        if ((dirtyFlags & 0x9L) != 0) {

                this.invite.setListener(listener);
                this.partner.setListener(listener);
                this.toolbar.setListener(listener);
                this.userBar.setListener(listener);
        }
        if ((dirtyFlags & 0xaL) != 0) {

                // Null is passed on as well, replacing whatever listener the container held.
                this.swipeRefreshLayout.setOnRefreshListener(refreshListener);
        }
        if ((dirtyFlags & 0xcL) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.tvSensorState, sensorStateMessage);
                // Color and text come from the same state, so both are set together under the one
                // 0xc mask.
                this.tvSensorState.setTextColor(sensorStateColor);
        }
        // The included layouts bind in the same pass, after the values handed to them above.
        executeBindingsOn(toolbar);
        executeBindingsOn(userBar);
        executeBindingsOn(partner);
        executeBindingsOn(invite);
    }
    // Utils
    @NonNull
    public static ActivityMainBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityMainBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ActivityMainBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.activity_main, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityMainBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityMainBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflating without a parent means no layout params come from a container; the result
        // still passes through bind's tag check.
        return bind(inflater.inflate(R.layout.activity_main, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityMainBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityMainBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag; otherwise a RuntimeException reports the tag it
        // found.
        if (!"layout/activity_main_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityMainBinding(bindingComponent, view);
    }

}
