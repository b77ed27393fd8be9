package com.misalio;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.R;
import android.widget.TextView;

import com.parse.ParseReset;
import com.parse.ParseUser;
import com.misalio.model.Profile;
import com.misalio.service.MisaLioService;
import com.misalio.stubs.SensorDeviceStandIn;
import com.misalio.utils.MisaLioConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the local Parse stand-in
 * (stubs/parse-server/parse-stub.sh start). Each test starts logged out with empty caches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String PASSWORD = "secret1";
    private static final String SERVER = "http://127.0.0.1:1337/parse/";
    private static final Path STATE = Paths.get(
            System.getenv().getOrDefault("PARSE_STUB_STATE", "/tmp/misalio-parse-state"));

    @After
    public void resetApp() throws Exception {
        ParseDataManager.getInstance().setUserProfile(null);
        ParseDataManager.getInstance().setPartnerProfile(null);
        ParseDataManager.getInstance().setPartnership(null);
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
        }
        ParseReset.reset();
    }

    /** A condition to wait for; one that fails to read (the backend, say) fails the wait. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(String what, Condition condition) {
        waitFor(what, 20, condition);
    }

    /** waitFor with a time limit of the given seconds, for device work on a loaded machine. */
    public static void waitFor(String what, int seconds, Condition condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!holds(what, condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean holds(String what, Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            throw new AssertionError("failed waiting for " + what, e);
        }
    }

    /** Bluetooth and location ready, then MisaLioService created and started as MisaLioService.start does. */
    protected static ServiceController<MisaLioService> startService() {
        SensorDeviceStandIn.prepareHost();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MisaLioService.class)
                .setAction(MisaLioConstants.START_FOREGROUND_ACTION);
        return Robolectric.buildService(MisaLioService.class, start).create().startCommand(0, 1);
    }

    /** Signs up a new user with its profile through the app, leaving it logged in; its email. */
    protected static String signUp(String name) {
        String email = "u" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
        Object[] result = new Object[1];
        ParseDataManager.getInstance().registerWithEmail(name, email, PASSWORD,
                e -> result[0] = e == null ? "ok" : e);
        waitFor("sign-up of " + name, () -> result[0] != null);
        if (result[0] != "ok") {
            throw new AssertionError("sign-up failed", (Throwable) result[0]);
        }
        return email;
    }

    /** The signed-up user's profile, logged out again with empty caches. */
    protected static Profile signUpAndLogOut(String name) throws Exception {
        signUp(name);
        Profile profile = profile();
        logOut();
        return profile;
    }

    /** Logs the user out with an empty profile cache, as the next user starts. */
    protected static void logOut() {
        ParseDataManager.getInstance().setUserProfile(null);
        ParseUser.logOut();
    }

    protected static Profile profile() {
        Profile[] profile = new Profile[1];
        ParseDataManager.getInstance().getUserProfile().subscribe(p -> profile[0] = p);
        waitFor("the user's profile", () -> profile[0] != null);
        return profile[0];
    }

    /** Signs up a partner, then the user (left logged in), who pairs by the partner's code; the partner's profile. */
    protected static Profile signUpPairedWith(String name, String partnerName) throws Exception {
        Profile partner = signUpAndLogOut(partnerName);
        signUp(name);
        Object[] result = new Object[1];
        ParseDataManager.getInstance().pairPartners(partner.getCode())
                .subscribe(() -> result[0] = "ok", e -> result[0] = e);
        waitFor("pairing with " + partnerName, () -> result[0] != null);
        if (result[0] != "ok") {
            throw new AssertionError("pairing failed", (Throwable) result[0]);
        }
        return partner;
    }

    protected static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The objects of a class on the backend that match a where clause (JSON), read with the master key. */
    protected static JSONArray backendQuery(String className, String where) throws Exception {
        String path = className.startsWith("_") ? className.substring(1).toLowerCase() + "s"
                : "classes/" + className;
        return new JSONObject(request("GET", path + "?where="
                + URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
    }

    protected static JSONObject backendGet(String className, String objectId) throws Exception {
        JSONArray results = backendQuery(className, "{\"objectId\":\"" + objectId + "\"}");
        return results.length() == 0 ? null : results.getJSONObject(0);
    }

    /** Sends a request to the backend with the master key; the answer's body. */
    protected static String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "misalio");
        connection.setRequestProperty("X-Parse-Master-Key", "misalio-master-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        in.transferTo(answer);
        return answer.toString(StandardCharsets.UTF_8);
    }

    /** The JSON lines that the mail or push stand-in wrote (mails.jsonl, pushes.jsonl). */
    protected static List<JSONObject> stubRecords(String file) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        Path path = STATE.resolve(file);
        if (Files.exists(path)) {
            for (String line : Files.readAllLines(path)) {
                if (!line.isEmpty()) {
                    records.add(new JSONObject(line));
                }
            }
        }
        return records;
    }
}
