/*
 * Wraps the progress dialog layout that pairs a status text view with a progress bar, with no
 * variables to bind. The constructor maps a three-entry array: the tagged root at slot 0, then the
 * status text and progress bar found by id at slots 1 and 2. It clears the root's binding tag and
 * invalidates, and the single pass that follows only clears the flag. The static inflate and bind
 * helpers produce instances, and bind rejects a view without the expected layout tag.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misalio.R;

/**
 * Binds the dialog_show_progress layout. It has no variables; dirty bit 0x1 only marks the first
 * pass.
 */
public class DialogShowProgressBinding extends ViewDataBinding {
    /**
     * Null because the layout includes no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Both views have ids but no expressions. Their slots 1 and 2 follow the root, so the
        // binding array needs 3 entries.
        sViewsWithIds.put(R.id.status_text_view, 1);
        sViewsWithIds.put(R.id.progress_bar, 2);
    }
    // views
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    private final LinearLayout rootLayout;
    @NonNull
    public final TextView statusTextView;
    // variables
    // dirty flag
    private long mDirtyFlags = -1L;

    public DialogShowProgressBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count 3 must exceed the highest slot, 2. The 0 passed to the superclass registers no
        // observable fields.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        // Slot 2 holds the progress bar and slot 1 the status text, matching the id table above.
        this.progressBar = (ProgressBar) bindings[2];
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the root's binding tag once it has been used. The two id-only views keep their
        // tags.
        this.rootLayout.setTag(null);
        this.statusTextView = (TextView) bindings[1];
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
    public static DialogShowProgressBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Fills in the default component and delegates.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogShowProgressBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil handles inflation. Its result is cast to this class.
        return (DialogShowProgressBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.dialog_show_progress, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static DialogShowProgressBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogShowProgressBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent, so the new root is detached. bind then checks its tag.
        return bind(inflater.inflate(R.layout.dialog_show_progress, null, false), bindingComponent);
    }
    @NonNull
    public static DialogShowProgressBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogShowProgressBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Only the root of dialog_show_progress carries this tag; any other view is rejected
        // before its children are mapped.
        if (!"layout/dialog_show_progress_0".equals(view.getTag())) {
            // A null tag also lands here, because equals on the literal returns false for null.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogShowProgressBinding(bindingComponent, view);
    }

}
