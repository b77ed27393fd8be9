package com.misalio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.misalio.ParseDataManager;
import com.misalio.R;
import com.misalio.databinding.ActivityLoginBinding;

/**
 * Logs the user in with email and password, then opens the main screen in a new task.
 */
public class LoginActivity extends FormActivity<ActivityLoginBinding>
        implements View.OnClickListener {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding.setListener(this);
        // The keyboard's done action on either field starts validation as well.
        initInputFields(binding.etEmail, binding.etPassword);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                startValidation();
                break;
            case R.id.tv_forgot_password:
                startActivity(ForgotPasswordActivity.getStartIntent(this));
                break;
        }
    }

    @Override protected int getLayout() {
        return R.layout.activity_login;
    }

    @Override protected boolean validateFields() {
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
     * startValidation calls this only after showing the progress dialog, so both outcomes hide it.
     */
    @Override protected void startNetworkRequest() {
        ParseDataManager.getInstance()
                .loginWithEmail(binding.etEmail.getInput(), binding.etPassword.getInput())
                .subscribe(this::onLoggedIn, this::onLoginFailed);
    }

    /**
     * The main screen replaces the whole task, so back does not return to the login screens.
     */
    private void onLoggedIn() {
        hideProgressDialog();
        Intent intent = MainActivity.getStartIntent(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void onLoginFailed(Throwable error) {
        hideProgressDialog();
        showErrorMessage(error);
    }
}
