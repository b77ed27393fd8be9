/*
 * Wraps the progress dialog layout, exposing its progress bar with no variables to bind. The
 * constructor maps a two-entry array, with the root at slot 0 and the progress bar found by id at
 * slot 1. It then clears the root's binding tag and invalidates, and the single pass that follows
 * only clears the flag. The static inflate and bind helpers produce instances, and bind rejects a
 * view without the expected layout tag.
 */
package com.misalio.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.misalio.R;

/**
 * Binds the dialog_progress layout. It has no variables; dirty bit 0x1 only marks the first
 * pass.
 */
public class DialogProgressBinding extends ViewDataBinding {
    /**
     * Null because the layout includes no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The progress bar has an id but no expression. Slot 1 follows the root, so the binding
        // array needs 2 entries.
        sViewsWithIds.put(R.id.progress_bar, 1);
    }
    // views
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    private final FrameLayout rootLayout;
    // variables
    // dirty flag
    private long mDirtyFlags = -1L;

    public DialogProgressBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count 2 must exceed the highest slot, 1. The 0 passed to the superclass registers no
        // observable fields.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        // The progress bar is found by id rather than by binding tag, so its tag is left as is.
        this.progressBar = (ProgressBar) bindings[1];
        this.rootLayout = (FrameLayout) bindings[0];
        // Clears the root's binding tag once it has been used.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Sets the flag to 0x1, so hasPendingBindings reports true until the first pass runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any non-zero value would serve, because executeBindings tests no masks.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The locked read sees a flag set on another thread.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variables: every id is left unset.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields are registered, so false requests no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Clearing the flags is this pass's only effect. Afterwards hasPendingBindings returns
            // false until the next invalidateAll.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
    }
    // Utils
    @NonNull
    public static DialogProgressBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Fills in the default component and delegates.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogProgressBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil handles inflation. Its result is cast to this class.
        return (DialogProgressBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.dialog_progress, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static DialogProgressBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogProgressBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent, so the new root is detached. bind then checks its tag.
        return bind(inflater.inflate(R.layout.dialog_progress, null, false), bindingComponent);
    }
    @NonNull
    public static DialogProgressBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogProgressBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Only the root of dialog_progress carries this tag; any other view is rejected
        // before its children are mapped.
        if (!"layout/dialog_progress_0".equals(view.getTag())) {
            // A null tag also lands here, because equals on the literal returns false for null.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogProgressBinding(bindingComponent, view);
    }

}
