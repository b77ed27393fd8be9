/*
 * Base for screens with input forms. Each field passed to initInputFields starts validation when
 * the keyboard's done action is pressed. startValidation hides the keyboard and calls the
 * subclass's validateFields; only if that passes does it show the progress dialog and call
 * startNetworkRequest. Subclasses must hide the dialog when their request finishes and can use
 * showErrorMessage for failures.
 */
package com.misalio.activity;

import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.parse.ParseException;
import com.misalio.R;
import com.misalio.custom_views.FormInputEditText;
import com.misalio.utils.KeyboardUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;

public abstract class FormActivity<B extends ViewDataBinding> extends BaseActivity<B> {

    private List<FormInputEditText> inputFields = new ArrayList<>();
    private TextView.OnEditorActionListener actionListener;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is built after super.onCreate, so subclasses must call initInputFields only
        // after this onCreate has run, since it hands this listener to each field.
        actionListener = (v, actionId, event) -> {
            boolean handled =  false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                startValidation();
                handled = true;
            }
            // Any other action returns false, so the field's default handling still applies.
            return handled;
        };
    }

    @Override protected void onDestroy() {
        resetViews();
        super.onDestroy();
    }

    protected void initInputFields(FormInputEditText... inputFields) {
        // Clearing first means a repeat call replaces the earlier fields rather than adding to
        // them.
        this.inputFields.clear();
        this.inputFields.addAll(Arrays.asList(inputFields));
        Observable.from(this.inputFields)
                .forEach(inputField -> inputField.setOnEditorActionListener(actionListener));
    }

    protected void startValidation() {
        KeyboardUtils.hideSoftKeyboard(this);
        if (validateFields()) {
            showProgressDialog();
            startNetworkRequest();
        }
    }

    protected abstract boolean validateFields();
    protected abstract void startNetworkRequest();

    /**
     * A ParseException shows its own message, unless its cause is an UnknownHostException, meaning
     * the host could not be resolved. That case and any non-Parse error show the generic text.
     */
    protected void showErrorMessage(Throwable error) {
        if (error instanceof ParseException &&
                !(error.getCause() instanceof UnknownHostException)) {
            showSnackbarMessage(error.getMessage());
        } else {
            showSnackbarMessage(R.string.error_something_went_wrong);
        }
    }

    private void resetViews() {
        // Called from onDestroy to detach the listener from every field, so none calls back into a
        // destroyed activity.
        Observable.from(inputFields)
                .forEach(inputField -> inputField.setOnEditorActionListener(null));

        inputFields.clear();
    }
}
