/*
 * Exercises the sign-in screens against the backend that AppTest talks to. submit builds, fills
 * and submits each form. Outcomes are checked by the next started activity, the snackbar text, the
 * current ParseUser, and records read back from the backend or from the mail records. nextStarted
 * and showsMessage both take the next started intent off the shadow's queue, so each navigation
 * can be checked only once.
 */
package com.misalio;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.misalio.activity.ForgotPasswordActivity;
import com.misalio.activity.InviteActivity;
import com.misalio.activity.LoginActivity;
import com.misalio.activity.LoginOrRegisterMenuActivity;
import com.misalio.activity.MainActivity;
import com.misalio.activity.RegisterActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthTest extends AppTest {

    @Test
    public void menuOpensLoginAndRegister() {
        ActivityController<LoginOrRegisterMenuActivity> c =
                Robolectric.buildActivity(LoginOrRegisterMenuActivity.class).setup();
        c.get().findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(c.get()));
        // The login intent has already been taken off the queue, so the register click's intent is
        // the next one there.
        c.get().findViewById(R.id.btn_register).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted(c.get()));
        c.pause().stop().destroy();
    }

    @Test
    public void registerCreatesUserAndProfileWithCodeThenOpensInviteInSignUpFlow() throws Exception {
        // A nanoTime suffix makes the address unique across runs. The mixed case lets the later
        // check require that the stored username is its lower-case form.
        String email = "Reg" + System.nanoTime() + "@Example.com";
        ActivityController<RegisterActivity> c = submit(RegisterActivity.class, "Ann", email, PASSWORD);
        // peek waits for the intent without removing it, so getNextStartedActivity still returns
        // it next.
        waitFor("invite screen", () -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        Intent expected = InviteActivity.getStartIntent(c.get(), InviteActivity.EXTRA_FROM_SIGN_UP);
        // filterEquals compares action, data, type, component and categories but not extras, so
        // the extras are compared separately through their string form.
        assertTrue(expected.filterEquals(next));
        assertEquals(expected.getExtras().toString(), next.getExtras().toString());
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email.toLowerCase(), user.getUsername());
        // Finds the Profile by a pointer to the new _User. If none exists, getJSONObject(0) throws
        // and the test fails.
        JSONObject profile = backendQuery("Profile", "{\"user\":{\"__type\":\"Pointer\","
                + "\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}}").getJSONObject(0);
        assertEquals("Ann", profile.getString("name"));
        // The profile's code must equal its own objectId in upper case.
        assertEquals(profile.getString("objectId").toUpperCase(), profile.getString("code"));
        c.pause().stop().destroy();
    }

    @Test
    public void registerRejectsMissingNameInvalidEmailAndShortPassword() {
        String email = "someone@example.com";
        // Each submit builds a fresh form with exactly one invalid field, so each message is tied
        // to one rule.
        showsMessage(submit(RegisterActivity.class, "", email, PASSWORD), R.string.error_name_empty);
        showsMessage(submit(RegisterActivity.class, "Ann", "someone@example", PASSWORD),
                R.string.error_email_not_valid);
        showsMessage(submit(RegisterActivity.class, "Ann", email, "abc"), R.string.error_password_not_valid);
        // None of the three rejected submissions may have logged anyone in.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void loginOpensMainScreen() {
        String email = signUpLoggedOut();
        // The address is typed in upper case against the lower-case username, so this passes only
        // if login succeeds despite the different case.
        ActivityController<LoginActivity> c = submit(LoginActivity.class, null, email.toUpperCase(), PASSWORD);
        waitFor("main screen", () -> shadowOf(c.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(c.get()));
        c.pause().stop().destroy();
    }

    @Test
    public void loginShowsBackendMessageOnWrongPasswordAndGenericOneWithoutProfile() throws Exception {
        ActivityController<LoginActivity> c =
                submit(LoginActivity.class, null, signUpLoggedOut(), "wrong-password");
        // The snackbar must show the backend's own error text, compared literally.
        waitFor("backend message", () -> "Invalid username/password.".equals(snackbarText(c.get())));
        c.pause().stop().destroy();

        String bare = "bare" + System.nanoTime() + "@example.com";
        // Creates a user through the REST API with the master key and no Profile. Its login is
        // then valid on the backend, but the app is expected to show the generic error.
        request("POST", "users", "{\"username\":\"" + bare + "\",\"password\":\"" + PASSWORD + "\"}");
        ActivityController<LoginActivity> c2 = submit(LoginActivity.class, null, bare, PASSWORD);
        showsMessage(c2, R.string.error_something_went_wrong);
    }

    @Test
    public void forgotPasswordMakesBackendSendResetMail() throws Exception {
        String email = signUpLoggedOut();
        // The mail records persist between tests, so only records after this count are searched
        // for the reset mail.
        int before = stubRecords("mails.jsonl").size();
        ActivityController<ForgotPasswordActivity> c = submit(ForgotPasswordActivity.class, null, email, null);
        waitFor("reset mail", () -> stubRecords("mails.jsonl").stream().skip(before)
                .anyMatch(mail -> email.equals(mail.optString("to"))));
        showsMessage(c, R.string.password_reset_email_sent);
    }

    @Test
    public void forgotPasswordRejectsInvalidEmail() {
        showsMessage(submit(ForgotPasswordActivity.class, null, "not-an-address", null),
                R.string.error_email_not_valid);
    }

    private static String signUpLoggedOut() {
        String email = signUp("Ann");
        logOut();
        return email;
    }

    /** Starts the form, types the given fields (null: the form has none) and presses submit. */
    private static <A extends Activity> ActivityController<A> submit(
            Class<A> form, String name, String email, String password) {
        ActivityController<A> c = Robolectric.buildActivity(form).setup();
        // The name is typed only when given. The email is always typed, and the password only for
        // forms that have one.
        if (name != null) ((TextView) c.get().findViewById(R.id.et_name)).setText(name);
        ((TextView) c.get().findViewById(R.id.et_email)).setText(email);
        if (password != null) ((TextView) c.get().findViewById(R.id.et_password)).setText(password);
        c.get().findViewById(R.id.btn_submit).performClick();
        return c;
    }

    /** Waits for the message's snackbar, checks that no screen opened, destroys the activity. */
    private static void showsMessage(ActivityController<? extends Activity> c, int message) {
        String text = c.get().getString(message);
        waitFor(text, () -> text.equals(snackbarText(c.get())));
        // Checking the queue after the snackbar has appeared shows that the error did not also
        // open a screen.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.pause().stop().destroy();
    }

    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
