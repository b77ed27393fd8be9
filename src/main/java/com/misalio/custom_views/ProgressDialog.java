/*
 * Dialog fragment that shows only a primary-tinted progress bar in the ProgressDialog style and
 * cannot be dismissed by the user. The public factory always passes false for cancelable, and the
 * flag is stored in the arguments bundle so a recreated fragment reads the same value in onCreate.
 */
package com.misalio.custom_views;

import android.app.Dialog;
import android.databinding.DataBindingUtil;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.misalio.R;
import com.misalio.databinding.DialogProgressBinding;

public class ProgressDialog extends DialogFragment {

    private static final String CANCELABLE = "key_cancelable";

    public static ProgressDialog newInstance() {
        return newInstance(false);
    }

    /**
     * Kept private, so callers get only the non-cancelable variant.
     */
    private static ProgressDialog newInstance(boolean isCancelable) {
        Bundle args = new Bundle();
        args.putBoolean(CANCELABLE, isCancelable);
        ProgressDialog dialog = new ProgressDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getContext(), R.style.ProgressDialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(getArguments().getBoolean(CANCELABLE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding stays local because nothing here updates the view after creation.
        DialogProgressBinding binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.dialog_progress, container, false);
        binding.progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        return binding.getRoot();
    }

    /**
     * Shows under the fragment's current tag, which is null for a fragment that has not yet been
     * added.
     */
    public void show(FragmentManager manager) {
        super.show(manager, getTag());
    }
}
