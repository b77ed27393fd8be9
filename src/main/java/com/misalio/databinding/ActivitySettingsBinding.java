/*
 * Holds typed references to the settings layout's views and drives them from four variables: a
 * shared click listener, two strings and a connection flag. Each setter stores its value, raises
 * its own dirty bit, notifies observers and requests a rebind. executeBindings then takes and
 * clears the bits under the object lock and updates only the groups whose mask overlaps them. The
 * listener group installs one reused OnClickListenerImpl on nine views. The two string groups set
 * the version and firmware text, and the flag group toggles the connect and disconnect buttons.
 * Construction maps a fifteen-entry view array and invalidates everything, so the first pass fills
 * every group.
 */
package com.misalio.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.misalio.BR;
import com.misalio.R;
import com.misalio.custom_views.FormInputEditText;
import com.misalio.custom_views.UserPhotoView;

/**
 * Binds the activity_settings layout. Dirty bits: 0x1 listener, 0x2 appVersion, 0x4 firmware,
 * 0x8 connectedToDevice, and 0x10 forces every section to refresh.
 */
public class ActivitySettingsBinding extends ViewDataBinding {
    /**
     * Null because the layout includes no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // These three views have ids but no expressions. Their slots 12 to 14 follow the tagged
        // views 0 to 11, so the binding array needs 15 entries.
        sViewsWithIds.put(R.id.et_name, 12);
        sViewsWithIds.put(R.id.switch_developer_mode, 13);
        sViewsWithIds.put(R.id.disconnect_container, 14);
    }
    // views
    @NonNull
    public final Button btnConnectDevice;
    @NonNull
    public final Button btnDisconnectDevice;
    @NonNull
    public final Button btnOpenLog;
    @NonNull
    public final Button btnUnpair;
    @NonNull
    public final Button btnUpdateFirmware;
    @NonNull
    public final FrameLayout disconnectContainer;
    @NonNull
    public final FormInputEditText etName;
    @NonNull
    public final UserPhotoView ivUserPhoto;
    @NonNull
    private final ScrollView rootLayout;
    @NonNull
    public final SwitchCompat switchDeveloperMode;
    @NonNull
    public final TextView tvAppVersion;
    @NonNull
    public final TextView tvChangePhoto;
    @NonNull
    public final TextView tvFirmware;
    @NonNull
    public final TextView tvLogout;
    @NonNull
    public final TextView tvTermsAndConditions;
    // variables
    @Nullable
    private View.OnClickListener mListener;
    /**
     * Null until set. executeBindings passes it as is to the text adapter.
     */
    @Nullable
    private String mAppVersion;
    @Nullable
    private String mFirmware;
    /**
     * A primitive, so it starts false. Until it is set, the first pass shows the connect button
     * and hides the disconnect button.
     */
    private boolean mConnectedToDevice;
    // listeners
    private OnClickListenerImpl mListenerImpl;
    // dirty flag
    private long mDirtyFlags = -1L;

    /**
     * The tagged views fill slots 0 to 11: the root at 0, photo 1, change-photo text 2, version 3,
     * firmware 4, the five buttons 5 to 9, terms 10 and logout 11. The id-only views take 12 to
     * 14.
     */
    public ActivitySettingsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count 15 must exceed the highest slot, 14, or the lookups below would run past the
        // array.
        final Object[] bindings = mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds);
        this.btnConnectDevice = (Button) bindings[5];
        // Clears each used binding tag. The three id-only views are left untouched.
        this.btnConnectDevice.setTag(null);
        this.btnDisconnectDevice = (Button) bindings[6];
        this.btnDisconnectDevice.setTag(null);
        this.btnOpenLog = (Button) bindings[9];
        this.btnOpenLog.setTag(null);
        this.btnUnpair = (Button) bindings[8];
        this.btnUnpair.setTag(null);
        this.btnUpdateFirmware = (Button) bindings[7];
        this.btnUpdateFirmware.setTag(null);
        this.disconnectContainer = (FrameLayout) bindings[14];
        this.etName = (FormInputEditText) bindings[12];
        this.ivUserPhoto = (UserPhotoView) bindings[1];
        this.ivUserPhoto.setTag(null);
        this.rootLayout = (ScrollView) bindings[0];
        this.rootLayout.setTag(null);
        this.switchDeveloperMode = (SwitchCompat) bindings[13];
        this.tvAppVersion = (TextView) bindings[3];
        this.tvAppVersion.setTag(null);
        this.tvChangePhoto = (TextView) bindings[2];
        this.tvChangePhoto.setTag(null);
        this.tvFirmware = (TextView) bindings[4];
        this.tvFirmware.setTag(null);
        this.tvLogout = (TextView) bindings[11];
        this.tvLogout.setTag(null);
        this.tvTermsAndConditions = (TextView) bindings[10];
        this.tvTermsAndConditions.setTag(null);
        setRootTag(root);
        // Replaces the -1 start value with 0x10 and requests the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is set by no setter, but it is part of every mask checked in
                // executeBindings (0x11, 0x12, 0x14, 0x18), so a full invalidation recomputes all
                // four groups.
                mDirtyFlags = 0x10L;
        }
        // Only requests a pass. hasPendingBindings stays true until executeBindings clears the
        // flags.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // The locked read sees bits set by setters on other threads.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Starts true and is cleared only in the final else branch.
        boolean variableSet = true;
        // These ids must match those passed to notifyPropertyChanged. An unknown id returns
        // false. A null passed for connectedToDevice fails when the Boolean is unboxed.
        if (BR.appVersion == variableId) {
            setAppVersion((String) variable);
        }
        else if (BR.connectedToDevice == variableId) {
            setConnectedToDevice((Boolean) variable);
        }
        else if (BR.firmware == variableId) {
            setFirmware((String) variable);
        }
        else if (BR.listener == variableId) {
            setListener((View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The same listener is set on every clickable view, so it has to tell them apart by the
     * view's id.
     */
    public void setListener(@Nullable View.OnClickListener Listener) {
        // The value is stored before the bit is raised under the lock, so a pass that finds 0x1
        // reads this listener.
        this.mListener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers of this binding hear of the change before the rebind is queued.
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }
    @Nullable
    public View.OnClickListener getListener() {
        return mListener;
    }
    /**
     * Bit 0x2 only overlaps the 0x12 mask, so changing the version redraws just its text view.
     */
    public void setAppVersion(@Nullable String AppVersion) {
        this.mAppVersion = AppVersion;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.appVersion);
        super.requestRebind();
    }
    @Nullable
    public String getAppVersion() {
        return mAppVersion;
    }
    /**
     * Bit 0x4 only overlaps the 0x14 mask, so only the firmware text is touched.
     */
    public void setFirmware(@Nullable String Firmware) {
        this.mFirmware = Firmware;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.firmware);
        super.requestRebind();
    }
    @Nullable
    public String getFirmware() {
        return mFirmware;
    }
    /**
     * Bit 0x8 overlaps the 0x18 mask, which recomputes both button visibilities. Setting the same
     * value again still marks the group dirty.
     */
    public void setConnectedToDevice(boolean ConnectedToDevice) {
        this.mConnectedToDevice = ConnectedToDevice;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.connectedToDevice);
        super.requestRebind();
    }
    public boolean getConnectedToDevice() {
        return mConnectedToDevice;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields are registered, so false requests no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing in one locked step means a setter racing this pass keeps its bit for
        // the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each variable is read once here, so every use below in this pass sees the same value
        // even if a setter runs meanwhile.
        android.view.View.OnClickListener listener = mListener;
        java.lang.String appVersion = mAppVersion;
        java.lang.String firmware = mFirmware;
        boolean connectedToDevice = mConnectedToDevice;
        android.view.View.OnClickListener listenerOnClickAndroidViewViewOnClickListener = null;
        // Zero is View.VISIBLE. These defaults are applied only under the 0x18 mask, and the same
        // mask overwrites them first.
        int btnConnectDeviceVisibility = 0;
        int btnDisconnectDeviceVisibility = 0;

        // Example: setListener alone gives 0x1. The test 0x1 & 0x11 is non-zero, while 0x1 & 0x12,
        // 0x14 and 0x18 are all zero, so only the click listeners are reset.
        if ((dirtyFlags & 0x11L) != 0) {
            // The wrapper is created on first use and kept, so later passes only retarget it.
            if (listener != null) {
                // read (listener::onClick).setValue(listener)
                listenerOnClickAndroidViewViewOnClickListener = ((mListenerImpl == null) ? (mListenerImpl = new OnClickListenerImpl()) : mListenerImpl).setValue(listener);
            }
        }
        // Connect shows while no device is connected and disconnect while one is, so exactly one
        // of the two buttons is visible.
        if ((dirtyFlags & 0x18L) != 0) {
                if((dirtyFlags & 0x18L) != 0) {
                    if(connectedToDevice) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }


                // read connectedToDevice ? View.GONE : View.VISIBLE
                btnConnectDeviceVisibility = ((connectedToDevice) ? (View.GONE) : (View.VISIBLE));
                // read connectedToDevice ? View.VISIBLE : View.GONE
                btnDisconnectDeviceVisibility = ((connectedToDevice) ? (View.VISIBLE) : (View.GONE));
        }
        // batch finished
        if ((dirtyFlags & 0x11L) != 0) {

                // A null listener clears every click listener.
                this.btnConnectDevice.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
                this.btnDisconnectDevice.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
                this.btnOpenLog.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
                this.btnUnpair.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
                this.btnUpdateFirmware.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
                this.ivUserPhoto.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
                this.tvChangePhoto.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
                this.tvLogout.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
                this.tvTermsAndConditions.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
        }
        // Example: setAppVersion alone gives 0x2, and 0x2 & 0x12 selects this branch and no other.
        if ((dirtyFlags & 0x12L) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.tvAppVersion, appVersion);
        }
        // Redraws the firmware text on 0x4 or on a full invalidation.
        if ((dirtyFlags & 0x14L) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.tvFirmware, firmware);
        }
        // Example: setConnectedToDevice(true) gives 0x8, and 0x8 & 0x18 is non-zero, so connect
        // becomes GONE and disconnect VISIBLE.
        if ((dirtyFlags & 0x18L) != 0) {

                // Both values come from the same read of the flag, so they never disagree.
                this.btnConnectDevice.setVisibility(btnConnectDeviceVisibility);
                this.btnDisconnectDevice.setVisibility(btnDisconnectDeviceVisibility);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * The target of every forwarded click. One instance serves all nine views.
         */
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
            // Passes the clicked view through unchanged, so its id reaches the shared listener.
            this.value.onClick(arg0); 
        }
    }
    // Utils
    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Fills in the default component and delegates.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil handles inflation. Its result is cast to this class.
        return (ActivitySettingsBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.activity_settings, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent, so the new root is detached. bind then checks its tag.
        return bind(inflater.inflate(R.layout.activity_settings, null, false), bindingComponent);
    }
    @NonNull
    public static ActivitySettingsBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivitySettingsBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Only the root of activity_settings carries this tag; any other view is rejected
        // before its children are mapped.
        if (!"layout/activity_settings_0".equals(view.getTag())) {
            // A null tag also lands here, because equals on the literal returns false for null.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivitySettingsBinding(bindingComponent, view);
    }

}
