package com.misalio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.misalio.R;
import com.misalio.databinding.ActivityLoginOrRegisterBinding;

/**
 * First screen for a logged-out user. It leads to login and to registration.
 */
public class LoginOrRegisterMenuActivity extends BaseActivity<ActivityLoginOrRegisterBinding>
        implements View.OnClickListener {

    public static Intent getStartIntent(Context context) {
        return getStartIntent(context, false);
    }

    /**
     * With clearTask the menu starts a new task in place of the current one, so back does not
     * return into the app. Logout and a lost profile use this.
     */
    public static Intent getStartIntent(Context context, boolean clearTask) {
        Intent intent = new Intent(context, LoginOrRegisterMenuActivity.class);
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding.setListener(this);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                startActivity(LoginActivity.getStartIntent(this));
                break;
            case R.id.btn_register:
                startActivity(RegisterActivity.getStartIntent(this));
                break;
        }
    }

    @Override protected int getLayout() {
        return R.layout.activity_login_or_register;
    }
}
