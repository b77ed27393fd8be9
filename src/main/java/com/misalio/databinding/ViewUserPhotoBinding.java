package com.misalio.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.misalio.BR;
import com.misalio.R;

/**
 * Binds the view_user_photo layout. Dirty bits: 0x1 hasImage, and 0x2 forces the section to
 * refresh.
 */
public class ViewUserPhotoBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    public final ImageView ivPhoto;
    @NonNull
    private final ImageView ivPlaceholder;
    @NonNull
    private final FrameLayout rootLayout;
    // variables
    private boolean mHasImage;
    // dirty flag
    private long mDirtyFlags = -1L;

    public ViewUserPhotoBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.ivPhoto = (ImageView) bindings[1];
        this.ivPhoto.setTag(null);
        this.ivPlaceholder = (ImageView) bindings[2];
        this.ivPlaceholder.setTag(null);
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is set by no setter, but it is part of the mask 0x3 checked in
                // executeBindings, so a full invalidation recomputes both visibilities.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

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
        // Id 4 (BR.hasImage) must match the one passed to notifyPropertyChanged. A null passed
        // for it fails when the Boolean is unboxed; any other id returns false.
        if (BR.hasImage == variableId) {
            setHasImage((Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setHasImage(boolean HasImage) {
        this.mHasImage = HasImage;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.hasImage);
        super.requestRebind();
    }
    public boolean getHasImage() {
        return mHasImage;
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
        boolean hasImage = mHasImage;
        int ivPhotoVisibility = 0;
        int ivPlaceholderVisibility = 0;

        // The photo shows while there is an image and the placeholder otherwise, so exactly one
        // of the two is visible.
        if ((dirtyFlags & 0x3L) != 0) {
                if((dirtyFlags & 0x3L) != 0) {
                    if(hasImage) {
                            dirtyFlags |= 0x8L;
                    }
                    else {
                            dirtyFlags |= 0x4L;
                    }
                }


                // read hasImage ? View.VISIBLE : View.GONE
                ivPhotoVisibility = ((hasImage) ? (View.VISIBLE) : (View.GONE));
                // read hasImage ? View.GONE : View.VISIBLE
                ivPlaceholderVisibility = ((hasImage) ? (View.GONE) : (View.VISIBLE));
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

                this.ivPhoto.setVisibility(ivPhotoVisibility);
                this.ivPlaceholder.setVisibility(ivPlaceholderVisibility);
        }
    }
    // Utils
    @NonNull
    public static ViewUserPhotoBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ViewUserPhotoBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ViewUserPhotoBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.view_user_photo, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ViewUserPhotoBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ViewUserPhotoBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.view_user_photo, null, false), bindingComponent);
    }
    @NonNull
    public static ViewUserPhotoBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ViewUserPhotoBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Only the root of view_user_photo carries this tag; any other view is rejected
        // before its children are mapped.
        if (!"layout/view_user_photo_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewUserPhotoBinding(bindingComponent, view);
    }

}
