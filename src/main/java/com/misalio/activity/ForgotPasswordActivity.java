/*
 * Asks for an email address and requests a password reset for it. The submit button or the
 * keyboard's done action runs FormActivity's validation. If the email is valid, a progress dialog
 * is shown and the reset is sent through ParseDataManager. Its callback hides the dialog and shows
 * either a confirmation or an error message.
 */
package com.misalio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.parse.ParseException;
import com.parse.RequestPasswordResetCallback;
import com.misalio.ParseDataManager;
import com.misalio.R;
import com.misalio.databinding.ActivityForgotPasswordBinding;

public class ForgotPasswordActivity extends FormActivity<ActivityForgotPasswordBinding>
        implements View.OnClickListener {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, ForgotPasswordActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding.setListener(this);
        // Registering the field lets the keyboard's done action start validation as well as the
        // button.
        initInputFields(binding.etEmail);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                startValidation();
                break;
        }
    }

    @Override protected int getLayout() {
        return R.layout.activity_forgot_password;
    }

    @Override protected boolean validateFields() {
        if (!binding.etEmail.isValid()) {
            showSnackbarMessage(R.string.error_email_not_valid);
            return false;
        }

        return true;
    }

    @Override protected void startNetworkRequest() {
        ParseDataManager.getInstance()
                .resetPasswordWithEmail(binding.etEmail.getInput(), new RequestPasswordResetCallback(){
                    @Override
                    public void done(ParseException e) {
                        // startValidation showed the dialog before this request, so it is hidden
                        // on success and on failure alike.
                        hideProgressDialog();
                        if (e == null) {
                            showSnackbarMessage(R.string.password_reset_email_sent);
                        } else {
                            showErrorMessage(e);
                        }
                    }
                });
    }
}
