/*
 * Keeps a messaging token and a per-user opt-in flag in the "native_push" preferences, and keeps
 * the school server's registration in step with them. refreshed and register are static and need
 * only a Context, so a new token can be handled without the activity; the instance methods serve
 * the settings screen, where enable may pause on the permission dialog and resume through
 * permissionResult. Every server reply is checked against the user id and appSessionId captured
 * when its request started, so a reply arriving after sign-out or an account switch changes
 * nothing. The changes counter stops a status reply that started before a local change from
 * overwriting the flag.
 */
package com.alratra.portal;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

/**
 * Phone alerts: the messaging token, the signed-in user's opt-in and its registration with the
 * school server. A registration is bound to the user and app session that asked for it.
 */
final class NativePushManager {
    /**
     * Callers get an outcome and a message ready to show; success messages from the instance
     * methods are the current stateText().
     */
    interface Status { void done(boolean success, String message); }

    static final String CHANNEL = "damla_school_updates";
    static final int PERMISSION_REQUEST = 44;
    private final MainActivity activity;
    /**
     * Run after every reported change, so a screen can redraw its state; a later setStatusListener
     * replaces it.
     */
    private Runnable listener;
    /**
     * The callback of an enable call paused on the permission dialog; permissionResult takes and
     * clears it, so a result with nothing pending does nothing.
     */
    private Status waitingForPermission;
    /** Bumped by each change this phone asks for, so an older status reply cannot undo it. */
    private int changes;

    NativePushManager(MainActivity activity) { this.activity = activity; }

    /** Keeps a new messaging token and, for a signed-in user who opted in, registers it. */
    static void refreshed(Context context, String token) {
        // The token is stored first, even when nobody is signed in, so a later enable finds it.
        preferences(context).edit().putString("token", token).apply();
        SessionStore sessions = new SessionStore(context);
        // Signed out or opted out: only the token is kept and the server is not told.
        if (!sessions.hasSession() || !enabled(context, sessions.userId())) return;
        // A new ApiClient is built from the Context because no activity is needed here; the
        // outcome is ignored, since register records the flag itself on success.
        register(context, new ApiClient(context, sessions), sessions, (success, message) -> {});
    }

    static boolean canDisplay(Context context, String recipientId) {
        SessionStore sessions = new SessionStore(context);
        // Every input is read now from the stored session and preferences; how they combine is
        // decided by NativeNotificationPolicy.
        return NativeNotificationPolicy.canDisplay(sessions.userId(), sessions.role(), recipientId,
                sessions.hasSession(), enabled(context, sessions.userId()), permission(context));
    }

    static void createChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Android treats creating a channel with an existing id as an update, so this can be
        // called repeatedly.
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "School updates", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * True once refreshed has stored a token; the stored default is "".
     */
    boolean isConfigured() { return !token(activity).isEmpty(); }

    /**
     * The flag is per user, so a signed-out phone reads as off even if the previous user opted in.
     */
    boolean isEnabled() { return activity.sessions.hasSession() && enabled(activity, activity.sessions.userId()); }

    boolean hasNotificationPermission() { return permission(activity); }

    /**
     * Checks run in order: token, opt-in, then permission, and the first one that fails picks the
     * message. For example, a token present and alerts on but notifications blocked gives the
     * Settings message.
     */
    String stateText() {
        if (!isConfigured()) return "Phone alerts are not set up on this phone yet. Your inbox still receives every update.";
        if (!isEnabled()) return "Phone alerts are off for this account.";
        if (!hasNotificationPermission()) return "Phone alerts are on, but Android notifications are blocked for this app. Allow them in Settings.";
        return "Phone alerts are on. School updates for this account reach this phone.";
    }

    void setStatusListener(Runnable listener) { this.listener = listener; }

    /** Asks the server whether this phone is registered for the signed-in account. */
    void refreshStatus(Status callback) {
        // Without a token or a session there is nothing to ask, so the local state is reported at
        // once and no request is sent.
        if (!isConfigured() || !activity.sessions.hasSession()) {
            callback.done(false, stateText());
            return;
        }
        String owner = activity.sessions.userId();
        String session = activity.sessions.session().optString("appSessionId");
        // A snapshot of changes: if enable or unregister runs while this request is out, changes
        // moves past asked and the reply's "registered" is not written. For example, asked is 3,
        // the user turns alerts off, changes becomes 4, and a reply of true is ignored.
        int asked = changes;
        activity.api.get("/push/status?token=" + Uri.encode(token(activity)), new ApiClient.Callback() {
            @Override public void success(JSONObject body) {
                // A reply for a user or session that is no longer current is dropped without
                // calling back.
                if (!bound(activity.sessions, owner, session)) return;
                if (asked == changes) setEnabled(activity, owner, body.optBoolean("registered"));
                // The caller and listener are still told even when the flag write was skipped.
                changed(callback, true, stateText());
            }
            @Override public void failure(ApiClient.ApiException error) {
                if (!bound(activity.sessions, owner, session)) return;
                // Errors the policy marks as ending the identity go to the activity's error
                // handling; others are only reported.
                if (NativeNotificationPolicy.terminalIdentity(error.status, error.code)) activity.error(error, null);
                changed(callback, false, error.getMessage());
            }
        });
    }

    /** Turns alerts on: asks for the notification permission where needed, then registers. */
    void enable(Status callback) {
        if (!isConfigured()) {
            callback.done(false, "This phone has no messaging registration yet. Try again later.");
            return;
        }
        // The callback is parked until permissionResult; changes is not bumped and nothing is sent
        // yet.
        if (!hasNotificationPermission()) {
            waitingForPermission = callback;
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
            return;
        }
        // Bumped before sending, so a status request already in flight cannot overwrite the opt-in
        // this registration sets.
        changes++;
        register(activity, activity.api, activity.sessions,
                (success, message) -> changed(callback, success, success ? stateText() : message));
    }

    /**
     * A grant re-enters enable, which checks the permission again before it registers.
     */
    void permissionResult(boolean granted) {
        Status callback = waitingForPermission;
        waitingForPermission = null;
        if (callback == null) return;
        if (granted) enable(callback);
        else changed(callback, false, "Allow notifications for this app to receive phone alerts.");
    }

    /** Turns alerts off for this account and removes the phone's registration. */
    void disable(Status callback) { unregister(() -> changed(callback, true, stateText())); }

    /** Before sign-out: the registration is removed while the session can still authorize it. */
    void signedOut(Runnable done) {
        // Sends only when this user opted in and a token exists; otherwise sign-out continues
        // without a request.
        if (isEnabled() && isConfigured()) unregister(done);
        else done.run();
    }

    private void unregister(Runnable done) {
        // Makes any status reply already in flight leave the flag alone.
        changes++;
        String owner = activity.sessions.userId();
        String session = activity.sessions.session().optString("appSessionId");
        activity.api.post("/push/unregister", Ui.json("token", token(activity)), new ApiClient.Callback() {
            @Override public void success(JSONObject body) { finish(); }
            @Override public void failure(ApiClient.ApiException error) { finish(); }
            private void finish() {
                // A session that ended meanwhile (a refused refresh) still lets sign-out finish.
                if (!bound(activity.sessions, owner, session) && activity.sessions.hasSession()) return;
                // The flag is cleared for the user captured at the start, on success and on
                // failure alike, so another account's flag is never touched.
                setEnabled(activity, owner, false);
                done.run();
            }
        });
    }

    /**
     * The caller hears first, then the listener.
     */
    private void changed(Status callback, boolean success, String message) {
        callback.done(success, message);
        if (listener != null) listener.run();
    }

    private static void register(Context context, ApiClient api, SessionStore sessions, Status callback) {
        String owner = sessions.userId();
        String session = sessions.session().optString("appSessionId");
        // The token is read when the request is sent, not when the caller asked.
        api.post("/push/register", Ui.json("token", token(context), "platform", "android"), new ApiClient.Callback() {
            @Override public void success(JSONObject body) {
                if (!bound(sessions, owner, session)) return;
                // The opt-in is recorded only after the server confirms the registration.
                setEnabled(context, owner, true);
                callback.done(true, "");
            }
            @Override public void failure(ApiClient.ApiException error) {
                if (!bound(sessions, owner, session)) return;
                if (NativeNotificationPolicy.terminalIdentity(error.status, error.code)) {
                    // Inside the activity its error handling runs; from any other Context, such as
                    // the one refreshed passes, the stored session is cleared instead.
                    if (context instanceof MainActivity) ((MainActivity) context).error(error, null);
                    else sessions.clear();
                }
                callback.done(false, error.getMessage());
            }
        });
    }

    private static boolean bound(SessionStore sessions, String owner, String session) {
        // Locks the same SessionStore instance its synchronized methods use, so user id, session
        // id and session presence are read together against other callers of that store.
        synchronized (sessions) {
            return NativeNotificationPolicy.currentBinding(owner, session, sessions.userId(),
                    sessions.session().optString("appSessionId"), sessions.hasSession());
        }
    }

    private static boolean permission(Context context) {
        // Before Android 13 there is no runtime notification permission, so the app-wide
        // notifications switch decides; from 13 on, the granted permission decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            return manager != null && manager.areNotificationsEnabled();
        }
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private static SharedPreferences preferences(Context context) {
        // The application context makes every caller use the same preferences file whatever
        // Context it passes.
        return context.getApplicationContext().getSharedPreferences("native_push", Context.MODE_PRIVATE);
    }

    private static String token(Context context) { return preferences(context).getString("token", ""); }

    private static boolean enabled(Context context, String userId) {
        // An empty user id, as when signed out, is always off without reading preferences;
        // otherwise the key is "enabled:" plus the id.
        return !userId.isEmpty() && preferences(context).getBoolean("enabled:" + userId, false);
    }

    private static void setEnabled(Context context, String userId, boolean value) {
        // apply updates memory at once and writes to disk in the background.
        preferences(context).edit().putBoolean("enabled:" + userId, value).apply();
    }
}
