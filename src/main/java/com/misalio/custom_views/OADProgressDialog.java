/*
 * Non-cancelable dialog fragment showing a tinted progress bar and a status text that callers
 * update while it is on screen. The cancelable flag travels in the arguments bundle, so it
 * survives recreation and is applied in onCreate. The binding is set only in onCreateView, so the
 * update methods need the view to exist first.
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
import com.misalio.databinding.DialogShowProgressBinding;

public class OADProgressDialog extends DialogFragment {

    private static final String CANCELABLE = "key_cancelable";
    private DialogShowProgressBinding binding;

    public static OADProgressDialog newInstance() {
        return newInstance(false);
    }

    private static OADProgressDialog newInstance(boolean isCancelable) {
        Bundle args = new Bundle();
        args.putBoolean(CANCELABLE, isCancelable);
        OADProgressDialog dialog = new OADProgressDialog();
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
        // Not attached to the container here; the fragment machinery adds the returned root view
        // itself.
        binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.dialog_show_progress,
                container, false);
        // Colors the indeterminate drawable with the primary color, SRC_ATOP keeping its shape
        // while replacing its color.
        binding.progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(),
                R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        return binding.getRoot();
    }

    public void show(FragmentManager manager) {
        super.show(manager, getTag());
    }

    public void updateProgress(float progress) {
        // Takes a 0–1 fraction and truncates it to a whole percent: 0.456 gives 45.
        binding.progressBar.setProgress((int) (progress * 100));
    }

    public void updateStatus(String status) {
        binding.statusTextView.setText(status);
    }
}
