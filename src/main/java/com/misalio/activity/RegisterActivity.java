package com.misalio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.misalio.ParseDataManager;
import com.misalio.R;
import com.misalio.databinding.ActivityRegisterBinding;

/**
 * Signs up a new user with name, email and password, then opens the invite screen in its sign-up
 * flow.
 */
public class RegisterActivity extends FormActivity<ActivityRegisterBinding>
        implements View.OnClickListener {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, RegisterActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding.setListener(this);
        initInputFields(binding.etName, binding.etEmail, binding.etPassword);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                startValidation();
                break;
        }
    }

    @Override protected int getLayout() {
        return R.layout.activity_register;
    }

    @Override protected boolean validateFields() {
        if (!binding.etName.isValid()) {
            showSnackbarMessage(R.string.error_name_empty);
            return false;
        }

        if (!binding.etEmail.isValid()) {
            showSnackbarMessage(R.string.error_email_not_valid);
            return false;
        }

        if (!binding.etPassword.isValid()) {
            showSnackbarMessage(R.string.error_password_not_valid);
            return false;
        }

        return true;
    }

    /**
     * The callback fires once, after the user, the profile and its invite code are saved, or with
     * the first failure. It hides the progress dialog in both cases.
     */
    @Override protected void startNetworkRequest() {
        ParseDataManager.getInstance()
                .registerWithEmail(binding.etName.getInput(), binding.etEmail.getInput(),
                        binding.etPassword.getInput(), new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                hideProgressDialog();
                                if (e == null) {
                                    startActivity(InviteActivity.getStartIntent(
                                            RegisterActivity.this, InviteActivity.EXTRA_FROM_SIGN_UP));
                                    finish();
                                } else {
                                    showErrorMessage(e);
                                }
                            }
                        });
    }
}
