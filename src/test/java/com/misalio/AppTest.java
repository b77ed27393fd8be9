package com.misalio;

import android.app.Activity;
import android.os.Looper;
import android.support.design.R;
import android.widget.TextView;

import com.parse.ParseReset;
import com.parse.ParseUser;
import com.misalio.model.Profile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
import java.util.function.BooleanSupplier;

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

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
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
        ParseDataManager.getInstance().setUserProfile(null);
        ParseUser.logOut();
        return profile;
    }

    protected static Profile profile() {
        return ParseDataManager.getInstance().getUserProfile().toBlocking().value();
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
