/*
 * Common base for the app's screens. It locks portrait and inflates the subclass's layout into the
 * protected binding field, and it offers snackbars, a shared progress dialog and error handling.
 * Subclasses supply getLayout and may override showBackButton to show the up arrow, which
 * onOptionsItemSelected turns into a back press. The progress dialog is created in onCreate, so
 * the show and hide helpers must not run before it.
 */
package com.misalio.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.misalio.custom_views.ProgressDialog;
import com.misalio.exceptions.NoProfileThrowable;
import com.misalio.service.MisaLioService;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import timber.log.Timber;

/**
 * B is the generated binding type for the layout that getLayout returns.
 */
@SuppressLint("Registered") public abstract class BaseActivity<B extends ViewDataBinding>
    extends RxAppCompatActivity {

  /**
   * Duration in milliseconds, passed to Snackbar.make in place of its LENGTH constants.
   */
  private static final int SNACKBAR_LENGTH_DEFAULT = 3000;

  protected B binding;
  private ProgressDialog progressDialog;

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @LayoutRes protected abstract int getLayout();

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    super.onCreate(savedInstanceState);

    // binding stays null until this line, so subclasses must call super.onCreate before touching
    // it.
    binding = DataBindingUtil.setContentView(this, getLayout());
    progressDialog = ProgressDialog.newInstance();
    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(showBackButton());
    }
  }

  public boolean showToolbar() {
    return false;
  }

  protected boolean showBackButton() {
    return false;
  }

  public Snackbar showSnackbarMessage(@StringRes int message) {
    return showSnackbarMessage(message, SNACKBAR_LENGTH_DEFAULT);
  }

  public Snackbar showSnackbarMessage(@StringRes int message, int duration) {
    return showSnackbarMessage(getString(message), duration);
  }

  public Snackbar showSnackbarMessage(String message) {
    return showSnackbarMessage(message, SNACKBAR_LENGTH_DEFAULT);
  }

  public Snackbar showSnackbarMessage(String message, int duration) {
    // Anchors to the window's content view, so it works whatever layout the subclass uses.
    View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
    Snackbar snackbar = Snackbar.make(rootView, message, duration);
    snackbar.show();
    return snackbar;
  }

  protected void handleError(Throwable throwable) {
    Timber.e(throwable);
    // A missing profile sends the user back to the login screen; any other error is only logged.
    if (throwable instanceof NoProfileThrowable) logoutUser();
  }

  public void showProgressDialog() {
    // isAdded stops the same dialog fragment from being added twice when two requests overlap.
    if (!progressDialog.isAdded()) {
      progressDialog.show(getSupportFragmentManager());
    }
  }

  public void hideProgressDialog() {
    if (progressDialog.isVisible()) {
      progressDialog.dismiss();
    }
  }

  @Override protected void onPause() {
    // Hiding before the screen pauses means no progress dialog is left showing over another
    // screen.
    hideProgressDialog();
    super.onPause();
  }

  protected void logoutUser() {
    // Stops the background service and opens the login-or-register screen with the flag true. It
    // then finishes this activity so back does not return here.
    MisaLioService.stop(this);
    startActivity(LoginOrRegisterMenuActivity.getStartIntent(this, true));
    finish();
  }
}
