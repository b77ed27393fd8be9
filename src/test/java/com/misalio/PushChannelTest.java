package com.misalio;

import com.parse.ParseInstallation;
import com.misalio.model.Profile;

import org.json.JSONArray;
import org.junit.Test;

public class PushChannelTest extends AppTest {

    @Test
    public void profileLoadAddsItsChannelToTheInstallationAndLogoutRemovesIt() {
        signUp("Ann");
        Profile[] loaded = new Profile[1];
        ParseDataManager.getInstance().getUserProfile(true).subscribe(p -> loaded[0] = p);
        waitFor("profile load", () -> loaded[0] != null);
        String channel = "[\"profile_" + loaded[0].getObjectId() + "\"]";
        waitFor("channel " + channel, () -> channel.equals(channels()));

        ParseDataManager.getInstance().logout();
        waitFor("no channels", () -> "[]".equals(channels()));
    }

    /** The channels of this device's installation on the backend. */
    private static String channels() {
        try {
            JSONArray found = backendQuery("_Installation", "{\"installationId\":\""
                    + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}");
            JSONArray channels = found.length() == 0 ? null : found.getJSONObject(0).optJSONArray("channels");
            return channels == null ? "[]" : channels.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
