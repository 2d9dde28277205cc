/*
 * Runs ApiClient under Robolectric against the server that Host.server() provides, signing in a
 * student and saving that session before each test. Every request goes through call, which waits
 * in Host.await until the Result callback has fired. The tests check that a reply for a replaced
 * account is dropped, that a write clears cached reads, that paths outside the API are refused,
 * and the upload size limits for one file and for several.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private SchoolServer server;
    private SessionStore sessions;
    private ApiClient api;

    /**
     * done is volatile so a waiting thread sees the callback's writes.
     */
    private static final class Result implements ApiClient.Callback {
        JSONObject body;
        ApiClient.ApiException error;
        volatile boolean done;
        @Override public void success(JSONObject value) { body = value; done = true; }
        @Override public void failure(ApiClient.ApiException value) { error = value; done = true; }
    }

    /**
     * Returns only after success or failure has run.
     */
    private Result call(Consumer<ApiClient.Callback> request) {
        Result result = new Result();
        request.accept(result);
        Host.await(() -> result.done);
        return result;
    }

    private JSONObject login(String account, String password) {
        return call(c -> api.post("/auth/login", Ui.json("login", account, "password", password), c)).body;
    }

    @Before
    public void signIn() throws Exception {
        server = Host.server();
        Context context = RuntimeEnvironment.getApplication();
        sessions = new SessionStore(context);
        api = new ApiClient(context, sessions);
        JSONObject body = login("student@school.example", "student-pass");
        // ApiClient reads this store, so requests from here on carry the student's session.
        sessions.save(body.getJSONObject("session"), body.getJSONObject("user"));
    }

    @Test
    public void aReplyForAnAccountThatSignedOutIsDropped() throws Exception {
        // The trainer's session is saved only after the student request below has started.
        JSONObject trainer = login("trainer@school.example", "trainer-pass");
        Result late = new Result();
        api.get("/student/profile", late);
        sessions.save(trainer.getJSONObject("session"), trainer.getJSONObject("user"));
        Result current = call(c -> api.get("/trainer/batches", c));
        // Gives the late student reply time to arrive; it must be dropped without its callback
        // running.
        Thread.sleep(300);
        Host.await(() -> current.done);
        assertFalse(late.done);
    }

    @Test
    public void aWriteClearsCachedReads() throws Exception {
        // The first cached read stores the profile; the patch must clear it so the second read
        // returns the new number.
        JSONObject profile = call(c -> api.getCached("/student/profile", c)).body.getJSONObject("profile");
        profile.put("mobile_no", "09998887777");
        JSONObject body = new JSONObject().put("profile", profile);
        assertNull(call(c -> api.patch("/student/profile", body, c)).error);
        assertEquals("09998887777", call(c -> api.getCached("/student/profile", c)).body.getJSONObject("profile").optString("mobile_no"));
    }

    @Test
    public void pathsStayUnderTheApiAndUploadsStayWithinTheLimits() throws Exception {
        // A doubled leading slash and a ".." segment both fail with INVALID_PATH, while the full
        // /api/mobile/v1 form is accepted.
        assertEquals("INVALID_PATH", call(c -> api.get("//evil.example/me", c)).error.code);
        assertEquals("INVALID_PATH", call(c -> api.get("/student/../trainer/batches", c)).error.code);
        assertNull(call(c -> api.get("/api/mobile/v1/me", c)).error);
        String path = "/student/requirements/" + SchoolServer.REQUIREMENT_ID + "/upload";
        // One byte over 3 MiB for a single file.
        Attachment big = file("big.pdf", 3 * 1024 * 1024 + 1);
        assertEquals("FILE_TOO_LARGE", call(c -> api.upload(path, new JSONObject(), "file", big, c)).error.code);
        Map<String, Attachment> files = new LinkedHashMap<>();
        // Two files of 2.5 MiB each, 5 MiB together, must be refused as a set with
        // FILES_TOO_LARGE.
        files.put("one", file("one.pdf", 2 * 1024 * 1024 + 512 * 1024));
        files.put("two", file("two.pdf", 2 * 1024 * 1024 + 512 * 1024));
        assertEquals("FILES_TOO_LARGE", call(c -> api.uploadFiles(path, new JSONObject(), files, c)).error.code);
    }

    private static Attachment file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes zero bytes so the file has exactly the stated size.
            out.write(new byte[size]);
        }
        return new Attachment(Uri.fromFile(file), name, "application/pdf", size);
    }
}
