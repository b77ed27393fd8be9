/*
 * Pairs the user with a partner by invite code, opened either right after sign-up or from the main
 * screen, as chosen by an int extra. It shows the user's own code loaded from the profile,
 * upper-cases typed input and sends the entered code to ParseDataManager.pairPartners. The flow
 * sets the toolbar state, whether back does anything, and whether a successful pairing closes the
 * screen with RESULT_OK.
 */
package com.misalio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;

import com.misalio.ParseDataManager;
import com.misalio.R;
import com.misalio.databinding.ActivityInviteBinding;
import com.misalio.enums.ToolbarState;
import com.misalio.exceptions.MisaLioThrowable;
import com.misalio.model.Profile;
import com.misalio.utils.BundleUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InviteActivity extends BaseActivity<ActivityInviteBinding>
        implements View.OnClickListener {

    public static final int EXTRA_FROM_SIGN_UP = 0;
    public static final int EXTRA_FROM_MAIN = 1;

    /**
     * Limits flow values to the two constants at compile time only; with SOURCE retention nothing
     * is checked at runtime.
     */
    @IntDef(value = {EXTRA_FROM_MAIN, EXTRA_FROM_SIGN_UP})
    @Retention(RetentionPolicy.SOURCE)
    @interface InviteFlow {}

    private static final String BUNDLE_FROM_FLOW = "key_flow";

    @InviteFlow private int flow;

    public static Intent getStartIntent(Context context, @InviteFlow int fromFlow) {
        Intent intent = new Intent(context, InviteActivity.class);
        intent.putExtra(BUNDLE_FROM_FLOW, fromFlow);
        return intent;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_invite;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // EXTRA_FROM_MAIN is passed as the fallback, so an intent without this extra is treated as
        // the main-screen flow.
        flow = BundleUtils.getExtra(BUNDLE_FROM_FLOW, getIntent().getExtras(), EXTRA_FROM_MAIN);
        binding.setListener(this);
        binding.setToolbarState((flow == EXTRA_FROM_SIGN_UP) ? ToolbarState.SKIP : ToolbarState.PLAIN);
        // AllCaps upper-cases letters as they are typed, so the code is sent in capitals.
        binding.etCode.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        // No schedulers are set here, so the threads used are whatever getUserProfile itself
        // chooses.
        ParseDataManager.getInstance()
                .getUserProfile()
                .subscribe(this::setProfileCode, this::handleError);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_connect:
                onConnect();
                break;
            case R.id.btn_skip:
                onSkip();
                break;
        }

    }

    /**
     * super is never called, so back does nothing after sign-up and the user must connect or skip.
     * From the main screen, back returns RESULT_CANCELED.
     */
    @Override public void onBackPressed() {
        if (flow == EXTRA_FROM_MAIN) {
            finishWith(RESULT_CANCELED);
        }
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }

    private void onSkip() {
        // Opens the main screen and finishes this one so back does not return to it.
        startActivity(MainActivity.getStartIntent(this));
        finish();
    }

    private void onConnect() {
        String code = binding.etCode.getInput();
        // The request runs on the io scheduler, and its result comes back on the main thread,
        // where the snackbar and finish calls must run.
        ParseDataManager.getInstance()
                .pairPartners(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSuccessfulyConnected, this::handleErrorResponse);
    }

    /**
     * A MisaLioThrowable carries a string resource for its message; any other error gets the
     * generic text.
     */
    private void handleErrorResponse(Throwable throwable) {
        if (throwable instanceof MisaLioThrowable) {
            showSnackbarMessage(((MisaLioThrowable) throwable).getMessageId());
        } else {
            showSnackbarMessage(R.string.error_something_went_wrong);
        }
    }

    private void setProfileCode(Profile userProfile) {
        binding.setInviteCode(userProfile.getCode());
    }

    /**
     * In the sign-up flow a successful pairing does nothing, so the user stays here until they
     * skip.
     */
    private void onSuccessfulyConnected() {
        // finish the activity if from main screen
        if (flow == EXTRA_FROM_MAIN) {
            finishWith(RESULT_OK);
        }
    }
}
