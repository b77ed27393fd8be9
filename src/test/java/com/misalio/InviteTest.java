/*
 * Robolectric tests of the invite screen, which shows the user's own pairing code and pairs with a
 * partner's typed code. Each test signs users up on the backend and builds the screen with
 * invite() for either the main flow or the sign-up flow. It drives the code field and connect
 * button through connect(), then checks the screen's result, its snackbar text through rejects(),
 * or the Partnership and Profile rows on the backend. Every test tears its controller down itself
 * with pause, stop and destroy.
 */
package com.misalio;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.misalio.activity.InviteActivity;
import com.misalio.activity.MainActivity;
import com.misalio.model.Profile;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteTest extends AppTest {

    @Test
    public void showsOwnCodeAndPairsWithPartnersCode() throws Exception {
        // The partner signs up first and logs out, so the second sign-up becomes the current user
        // who does the pairing.
        Profile partner = signUpAndLogOut("Bob");
        signUp("Ann");
        String own = profile().getCode();
        ActivityController<InviteActivity> c = invite(InviteActivity.EXTRA_FROM_MAIN);
        TextView code = c.get().findViewById(R.id.tv_invite_code);
        waitFor("own code", () -> own.equals(code.getText().toString()));
        // The code is typed in lower case, so pairing is expected to succeed whatever letter case
        // is entered.
        connect(c.get(), partner.getCode().toLowerCase());
        waitFor("pairing", () -> c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // The new Partnership is found by its profile2 pointer to the partner, written in Parse
        // pointer JSON. Exactly one must exist, and both profiles must then point at it.
        JSONArray partnerships = backendQuery("Partnership", "{\"profile2\":{\"__type\":\"Pointer\","
                + "\"className\":\"Profile\",\"objectId\":\"" + partner.getObjectId() + "\"}}");
        assertEquals(1, partnerships.length());
        String id = partnerships.getJSONObject(0).getString("objectId");
        for (String profile : new String[] {partner.getObjectId(), profile().getObjectId()}) {
            assertEquals(id, backendGet("Profile", profile).getJSONObject("partnership").getString("objectId"));
        }
        c.pause().stop().destroy();
    }

    @Test
    public void pairingRejectsEmptyOwnUnknownAndTakenCodesAndAFailedLookup() throws Exception {
        Profile taken = signUpAndLogOut("Carl");
        // Gives the third user a Partnership directly through the REST API, so that user's code
        // counts as already taken.
        String partnership = new JSONObject(request("POST", "classes/Partnership", "{}"))
                .getString("objectId");
        request("PUT", "classes/Profile/" + taken.getObjectId(), "{\"partnership\":{\"__type\":\"Pointer\","
                + "\"className\":\"Partnership\",\"objectId\":\"" + partnership + "\"}}");
        signUp("Ann");
        ActivityController<InviteActivity> c = invite(InviteActivity.EXTRA_FROM_MAIN);
        // The cases run in order: empty entry, own code, an unknown code, then the taken code. The
        // same screen instance is reused for each.
        rejects(c, "", R.string.error_no_partners_code);
        rejects(c, profile().getCode(), R.string.error_cannot_marry_yourself);
        rejects(c, "NOSUCHCODE", R.string.error_no_user_with_that_invitation_code);
        rejects(c, taken.getCode(), R.string.error_user_already_have_a_partner);
        // No rejected attempt may have left a Partnership with the current user as profile1.
        assertEquals(0, backendQuery("Partnership", "{\"profile1\":{\"__type\":\"Pointer\",\"className\":"
                + "\"Profile\",\"objectId\":\"" + profile().getObjectId() + "\"}}").length());
        // Deleting the current user's backend session makes the next lookup fail on the server,
        // which the screen must report as the generic error.
        String session = backendQuery("_Session", "{\"sessionToken\":\""
                + ParseUser.getCurrentUser().getSessionToken() + "\"}").getJSONObject(0).getString("objectId");
        request("DELETE", "sessions/" + session, null);
        rejects(c, "NOSUCHCODE", R.string.error_something_went_wrong);
        c.pause().stop().destroy();
    }

    @Test
    public void skipInSignUpFlowOpensMainScreen() {
        signUp("Ann");
        ActivityController<InviteActivity> c = invite(InviteActivity.EXTRA_FROM_SIGN_UP);
        c.get().findViewById(R.id.btn_skip).performClick();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void backCancelsInMainFlowOnly() {
        signUp("Ann");
        ActivityController<InviteActivity> signUpFlow = invite(InviteActivity.EXTRA_FROM_SIGN_UP);
        // In the sign-up flow back is ignored, while in the main flow it finishes the screen with
        // RESULT_CANCELED.
        signUpFlow.get().onBackPressed();
        assertFalse(signUpFlow.get().isFinishing());
        signUpFlow.pause().stop().destroy();
        ActivityController<InviteActivity> c = invite(InviteActivity.EXTRA_FROM_MAIN);
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        c.pause().stop().destroy();
    }

    private static ActivityController<InviteActivity> invite(int flow) {
        Intent intent = InviteActivity.getStartIntent(
                RuntimeEnvironment.getApplication(), flow);
        // setup() takes the activity through create, start and resume, so its views can be used at
        // once.
        return Robolectric.buildActivity(InviteActivity.class, intent).setup();
    }

    private static void connect(Activity activity, String code) {
        ((TextView) activity.findViewById(R.id.et_code)).setText(code);
        activity.findViewById(R.id.btn_connect).performClick();
    }

    /**
     * Types the code, presses connect, waits until the snackbar shows the given string resource,
     * and checks that the screen stays open.
     */
    private static void rejects(ActivityController<InviteActivity> c, String code, int message) {
        connect(c.get(), code);
        String text = c.get().getString(message);
        waitFor(text, () -> text.equals(snackbarText(c.get())));
        assertFalse(c.get().isFinishing());
    }
}
