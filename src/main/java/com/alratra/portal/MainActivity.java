/*
 * Runs the whole signed-in app inside one activity. With no stored session it draws the sign-in
 * form. After sign-in it builds one frame: a header with back arrow, title and bell badge, a tab
 * strip, a scrolling body and a bottom section bar, and every screen redraws that frame through
 * screen(). All moves pass through navigate(), back() and leave(), which refuse while a submission
 * or hold is active and ask before dropping edits; open() then dispatches the route string by role
 * to the screen helpers. Loads remember the screen counter and route so late replies are dropped,
 * and camera, picker and save-file results come back through onActivityResult.
 */
package com.alratra.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's start and hub: sign-in, the frame every screen draws into, navigation with its
 * guards, loading, pickers and the inbox count.
 */
public final class MainActivity extends ComponentActivity {
    /**
     * Request codes that let onActivityResult tell the camera, the document picker and the save
     * dialog apart; they must stay distinct.
     */
    private static final int REQUEST_PHOTO = 41;
    private static final int REQUEST_ATTACHMENT = 42;
    private static final int REQUEST_SAVE = 43;

    /**
     * Package-visible collaborators, all created in onCreate before any screen is drawn.
     */
    SessionStore sessions;
    Ui ui;
    ApiClient api;
    NativePushManager push;
    NativeConduct conduct;

    /**
     * Routes to return to, newest on top. It is saved with the route on recreation and cleared on
     * sign-in.
     */
    private final Deque<String> history = new ArrayDeque<>();
    private final NativePushIntroduction introduction = new NativePushIntroduction();
    /**
     * Empty while the sign-in form is shown and before the first open(); callbacks test this to
     * learn that no session frame exists.
     */
    private String route = "";
    /**
     * Set by screens through setDirty; leave() asks before discarding, and open() clears it for
     * each new screen.
     */
    private boolean dirty;
    /**
     * Together with holds, this blocks navigation; see navigationBusy().
     */
    private boolean submitting;
    private int holds;
    /** Bumped by every screen() so a load only renders into the screen it started. */
    private int screens;
    /**
     * Last unread count from the inbox monitor, kept so showUnread can repaint the badge when
     * buildFrame makes a new one.
     */
    private int unread;
    /**
     * Screen helpers for the current session, created in startSession and dropped in endSession.
     */
    private StudentScreens students;
    private HousekeepingScreens housekeeping;
    private CommonScreens common;
    private NativeInboxMonitor inbox;

    /**
     * Views of the shared frame, replaced on every buildFrame; frame itself is set to null on
     * sign-in.
     */
    private LinearLayout frame;
    private LinearLayout tabs;
    private LinearLayout bar;
    private ScrollView scroll;
    private TextView heading;
    private TextView badge;
    private ImageView back;

    /**
     * The pending picker target and the camera's output file are kept in fields because the result
     * arrives later in onActivityResult.
     */
    private Consumer<Attachment> picked;
    private File photo;
    /**
     * Bytes waiting for the user to choose a save location, with the name used in the confirmation
     * message.
     */
    private byte[] document;
    private String documentName = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        sessions = new SessionStore(this);
        ui = new Ui(this);
        api = new ApiClient(this, sessions);
        push = new NativePushManager(this);
        conduct = new NativeConduct(this);
        // The monitor's scheduler posts onto the main thread, so its delayed tasks run on the UI
        // thread and can be cancelled by the same Runnable.
        Handler main = new Handler(Looper.getMainLooper());
        // fetchInbox supplies the notices and identity() the user-and-session key that the monitor
        // is given.
        inbox = new NativeInboxMonitor(new NativeInboxMonitor.Scheduler() {
            @Override public void later(Runnable task, long delayMs) { main.postDelayed(task, delayMs); }
            @Override public void cancel(Runnable task) { main.removeCallbacks(task); }
        }, this::fetchInbox, this::identity, new NativeInboxMonitor.Listener() {
            @Override public void unreadChanged(int count) { unread = count; showUnread(); }
            @Override public void arrived(NativeInboxMonitor.Notice newest, int unseenCount) {
                // One new notice shows its title; for example, an unseenCount of 3 shows only "3
                // new school updates".
                Toast.makeText(MainActivity.this, unseenCount == 1 ? "New school update: " + newest.title
                        : unseenCount + " new school updates", Toast.LENGTH_LONG).show();
            }
            @Override public void sessionEnded() {
                // Ignored while the sign-in form is already up, so an ended session is not closed
                // a second time.
                if (!route.isEmpty()) endSession("Your session has ended. Please sign in again.");
            }
        });
        // Without a stored session only the sign-in form is drawn; startSession builds the frame
        // and helpers after a successful sign-in.
        if (!sessions.hasSession()) {
            signIn("");
            return;
        }
        startSession();
        String savedRoute = saved == null ? "" : saved.getString("route", "");
        // The saved route and history are restored only for the user who is signed in now;
        // otherwise a notification intent or the home route opens. saved cannot be null here,
        // because savedRoute is only non-empty when read from it.
        if (!savedRoute.isEmpty() && sessions.userId().equals(saved.getString("user_id"))) {
            ArrayList<String> savedHistory = saved.getStringArrayList("history");
            if (savedHistory != null) history.addAll(savedHistory);
            // Uses open(), not navigate(), so the restored route is not pushed onto the restored
            // history again.
            open(savedRoute);
        } else if (!openFromIntent(getIntent())) open(home());
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("route", route);
        // The user id lets onCreate refuse to restore another account's screens after recreation.
        out.putString("user_id", sessions.userId());
        out.putStringArrayList("history", new ArrayList<>(history));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() current; while the sign-in form is up, the notification
        // target is not opened.
        setIntent(intent);
        if (!route.isEmpty()) openFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The inbox monitor runs only between resume and pause.
        inbox.resume();
    }

    @Override
    protected void onPause() {
        inbox.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inbox.close();
        // Image resources held by the API client are released with the activity.
        api.disposeImages();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the sign-in form Back leaves the activity; otherwise it goes through the app's
        // history and its guards.
        if (route.isEmpty()) super.onBackPressed();
        else back();
    }

    /* ---------- sign-in and session ---------- */

    private void signIn(String message) {
        // Resets all navigation and guard state so nothing from the last session blocks or
        // restores into the next. Bumping screens makes loads still in flight from the old frame
        // drop their results.
        route = "";
        history.clear();
        dirty = false;
        submitting = false;
        holds = 0;
        screens++;
        frame = null;
        ScrollView page = new ScrollView(this);
        page.setBackgroundColor(Ui.BACKGROUND);
        page.setFillViewport(true);
        LinearLayout body = ui.column();
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(ui.dp(24), ui.dp(32), ui.dp(24), ui.dp(32));
        page.addView(body);
        body.addView(ui.icon("school", 48, Ui.NAVY));
        ui.text(body, "School Portal", 24, true);
        ui.subtitle(body, "Sign in with your school account.");
        if (!message.isEmpty()) ui.text(body, message, 14, true).setTextColor(Ui.RED);
        LinearLayout card = ui.card(body);
        EditText login = ui.input(card, "Email or username", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        EditText password = ui.input(card, "Password", "", hidden);
        LinearLayout reveal = ui.row();
        card.addView(reveal);
        reveal.addView(ui.icon("eye", 20, Ui.NAVY));
        // ui.link needs an action, so it gets an empty one; the real listener is set next because
        // it must refer to toggle itself.
        Button toggle = ui.link(reveal, "  Show password", () -> {});
        toggle.setOnClickListener(view -> {
            // The current input type decides the direction. Setting the type resets the typeface
            // and cursor, so both are set again afterwards.
            boolean show = password.getInputType() == hidden;
            password.setInputType(show ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : hidden);
            password.setTypeface(ui.typeface(400));
            password.setSelection(password.getText().length());
            toggle.setText(show ? "  Hide password" : "  Show password");
        });
        Button submit = ui.button(card, "Sign in", () -> {});
        submit.setOnClickListener(view -> {
            // The account is trimmed, but the password is sent exactly as typed.
            String account = login.getText().toString().trim();
            String secret = password.getText().toString();
            if (account.isEmpty() || secret.isEmpty()) {
                alert("Sign in", "Enter your email or username and your password.");
                return;
            }
            // The button stays disabled until a failure comes back; on success the sign-in page is
            // replaced, so it is never re-enabled.
            submit.setEnabled(false);
            submit.setText("Signing in…");
            api.post("/auth/login", Ui.json("login", account, "password", secret), new ApiClient.Callback() {
                @Override public void success(JSONObject body) {
                    JSONObject session = body.optJSONObject("session");
                    JSONObject user = body.optJSONObject("user");
                    // A reply without a session or user, or with a role NativeRoutes.allowedRole
                    // rejects, becomes a local 403 failure. That runs the same re-enable and alert
                    // path, and nothing is saved.
                    if (session == null || user == null || !NativeRoutes.allowedRole(Ui.s(user, "role"))) {
                        failure(new ApiClient.ApiException(403, "website_only",
                                "This account uses the school website. Sign in there instead."));
                        return;
                    }
                    // Saving must come first: startSession builds the bar from the stored role,
                    // and home() reads it too.
                    sessions.save(session, user);
                    startSession();
                    open(home());
                    offerPhoneAlerts();
                }
                @Override public void failure(ApiClient.ApiException error) {
                    submit.setEnabled(true);
                    submit.setText("Sign in");
                    alert("Sign in failed", error.getMessage());
                }
            });
        });
        setContentView(page);
    }

    private void startSession() {
        // The API and conduct state are reset before new helpers and the frame are built. The
        // inbox monitor is told last, once identity() already reflects the new session.
        api.sessionChanged();
        conduct.reset();
        students = new StudentScreens(this);
        housekeeping = new HousekeepingScreens(this);
        common = new CommonScreens(this);
        buildFrame();
        inbox.sessionChanged();
    }

    private void signOut() {
        // Goes through leave(), so a running submission or unsaved edits still stop a sign-out;
        // the push manager finishes its own sign-out before the session is cleared.
        leave(() -> push.signedOut(() -> endSession("You have signed out.")));
    }

    private void endSession(String message) {
        // The stored session is cleared first, so identity() is already empty when the inbox
        // monitor hears of the change after signIn has reset navigation.
        sessions.clear();
        api.sessionChanged();
        conduct.reset();
        introduction.reset();
        students = null;
        housekeeping = null;
        common = null;
        signIn(message);
        inbox.sessionChanged();
    }

    /** After sign-in the app offers phone alerts once for this user and session. */
    private void offerPhoneAlerts() {
        // A ticket of 0 means no offer is due. Every path calls finish(ticket): skipped, declined
        // or accepted.
        long ticket = introduction.begin(sessions.userId(), appSession());
        if (ticket == 0L || !push.isConfigured() || push.isEnabled()) {
            introduction.finish(ticket);
            return;
        }
        new AlertDialog.Builder(this).setTitle("Turn on phone alerts?")
                .setMessage("Get a phone notification when the school posts an update for you. You can change this in Account.")
                .setNegativeButton("Not now", (dialog, which) -> introduction.finish(ticket))
                .setPositiveButton("Turn on", (dialog, which) -> {
                    // push.enable is only called when finish(ticket) returns true.
                    if (introduction.finish(ticket)) push.enable((success, text) -> {
                        if (!success) alert("Phone alerts", text);
                    });
                }).show();
    }

    private String identity() {
        // Joins the user id and app session id with a newline into one key, or returns an empty
        // string with no session; it is read under the store's lock.
        synchronized (sessions) {
            return sessions.hasSession() ? sessions.userId() + "\n" + appSession() : "";
        }
    }

    private String appSession() { return sessions.session().optString("appSessionId"); }

    /**
     * Housekeeping accounts start on the toga release screen; every other role starts on home.
     */
    private String home() { return "housekeeping".equals(sessions.role()) ? "release" : "home"; }

    private boolean openFromIntent(Intent intent) {
        // Only intents whose screen extra is notifications are handled. The extra is removed
        // before the recipient check, so the same intent is not handled again later, and a notice
        // addressed to another user id is dropped.
        if (intent == null || !"notifications".equals(intent.getStringExtra("screen"))) return false;
        String recipient = intent.getStringExtra("recipient_id");
        intent.removeExtra("screen");
        if (recipient != null && !recipient.equals(sessions.userId())) return false;
        // Called from onCreate there is no route yet, so it opens directly; otherwise navigate
        // keeps the history and guards.
        if (route.isEmpty()) open("notifications");
        else navigate("notifications");
        return true;
    }

    /* ---------- frame ---------- */

    private void buildFrame() {
        frame = ui.column();
        frame.setBackgroundColor(Ui.BACKGROUND);
        LinearLayout header = ui.row();
        header.setBackgroundColor(Ui.NAVY);
        header.setPadding(ui.dp(4), ui.dp(4), ui.dp(8), ui.dp(4));
        // The 48dp icon with 12dp padding gives the back arrow a full-size touch target and a
        // spoken label.
        back = ui.icon("arrow-left", 48, Color.WHITE);
        back.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        back.setContentDescription("Back");
        back.setOnClickListener(view -> back());
        header.addView(back);
        heading = new TextView(this);
        heading.setTextColor(Color.WHITE);
        heading.setTextSize(18);
        heading.setTypeface(ui.typeface(600));
        heading.setSingleLine(true);
        header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout bell = new FrameLayout(this);
        bell.addView(ui.icon("bell", 24, Color.WHITE), new FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.CENTER));
        badge = new TextView(this);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setTypeface(ui.typeface(600));
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(ui.dp(16));
        badge.setPadding(ui.dp(3), 0, ui.dp(3), 0);
        badge.setBackground(ui.background(Ui.RED, 8, false));
        // The badge sits at the bell's top-end corner inside a 48dp touch area; showUnread decides
        // its text and visibility.
        bell.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ui.dp(16), Gravity.TOP | Gravity.END));
        bell.setOnClickListener(view -> navigate("notifications"));
        header.addView(bell, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        frame.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tabs = ui.row();
        tabs.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), 0);
        frame.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scroll = new ScrollView(this);
        frame.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        bar = ui.row();
        bar.setBackgroundColor(Color.WHITE);
        frame.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        String role = sessions.role();
        // Each entry is label, icon name, route. Trainers and housekeeping get their own sections,
        // and any other role gets the student bar.
        String[][] sections = role.equals("trainer")
                ? new String[][]{{"Dashboard", "home", "home"}, {"Batches", "users", "batches"}}
                : role.equals("housekeeping")
                ? new String[][]{{"Toga Out", "graduation", "release"}, {"Toga In", "clipboard", "returns"}}
                : new String[][]{{"Home", "home", "home"}, {"Classroom", "classroom", "classrooms"}, {"Payments", "wallet", "finance"}};
        // List.of is immutable, so it is copied before Notifications and Account are added for
        // every role.
        List<String[]> items = new ArrayList<>(List.of(sections));
        items.add(new String[]{"Notifications", "bell", "notifications"});
        items.add(new String[]{"Account", "user", "account"});
        for (String[] item : items) {
            LinearLayout button = ui.column();
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, ui.dp(8), 0, ui.dp(8));
            // The tag holds the route that screen() compares with section() to highlight the
            // current item.
            button.setTag(item[2]);
            button.setContentDescription(item[0]);
            button.addView(ui.icon(item[1], 22, Ui.MUTED));
            TextView label = new TextView(this);
            label.setText(item[0]);
            label.setTextSize(11);
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER);
            label.setTypeface(ui.typeface(500));
            button.addView(label);
            button.setOnClickListener(view -> navigate(item[2]));
            bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        showUnread();
        setContentView(frame);
    }

    /** The content column of a fresh screen under the header; the old column leaves the window. */
    LinearLayout screen(String title) {
        // Bumping screens invalidates every earlier load. The tab strip is cleared and hidden each
        // time, so only screens that call showClassroomTabs afterwards show tabs.
        screens++;
        heading.setText(title);
        tabs.removeAllViews();
        tabs.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the title in place. The arrow hides only on home with
        // an empty history, where back() would finish the activity.
        back.setVisibility(history.isEmpty() && route.equals(home()) ? View.INVISIBLE : View.VISIBLE);
        String section = section(route);
        // Relies on buildFrame's layout: every bar child is a column whose first child is the icon
        // and second the label.
        for (int index = 0; index < bar.getChildCount(); index++) {
            LinearLayout item = (LinearLayout) bar.getChildAt(index);
            boolean selected = item.getTag().equals(section);
            int color = selected ? Ui.NAVY : Ui.MUTED;
            item.setBackgroundColor(selected ? Ui.SOFT_BLUE : Color.WHITE);
            item.setSelected(selected);
            ((ImageView) item.getChildAt(0)).setImageTintList(android.content.res.ColorStateList.valueOf(color));
            ((TextView) item.getChildAt(1)).setTextColor(color);
        }
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        // The previous screen's column is removed, so views from it no longer appear.
        scroll.removeAllViews();
        scroll.addView(content);
        scroll.scrollTo(0, 0);
        return content;
    }

    /** The bar's section for a route. */
    private String section(String destination) {
        // Notifications and account map to themselves. A trainer's non-home routes all fall under
        // batches, and housekeeping routes other than returns fall under release. Student routes
        // map through StudentNavigation.group, and an unknown group gives "", which selects no
        // item.
        if (destination.equals("notifications") || destination.equals("account")) return destination;
        String role = sessions.role();
        if (role.equals("trainer")) return destination.equals("home") ? "home" : "batches";
        if (role.equals("housekeeping")) return destination.equals("returns") ? "returns" : "release";
        switch (StudentNavigation.group(destination)) {
            case "home": return "home";
            case "classroom": return "classrooms";
            case "payments": return "finance";
            case "account": return "account";
            default: return "";
        }
    }

    private void showUnread() {
        if (badge == null) return;
        // Counts above 99 show as "99+": 150 shows "99+", 7 shows "7", and 0 hides the badge.
        badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        badge.setContentDescription(unread + " unread notifications");
    }

    void showClassroomTabs(String batchId, String current, Consumer<String> tab) {
        tabs.removeAllViews();
        tabs.setVisibility(View.VISIBLE);
        // Each row is route key and label. The current tab is drawn as a primary button and the
        // others as secondary, with an 8dp gap after every tab but the last.
        String[][] items = {{"stream", "Stream"}, {"classwork", "Classwork"}, {"my-work", "My Work"}};
        for (int index = 0; index < items.length; index++) {
            String key = items[index][0];
            Button button = key.equals(current) ? ui.button(tabs, items[index][1], () -> tab.accept(key))
                    : ui.secondary(tabs, items[index][1], () -> tab.accept(key));
            button.setContentDescription(items[index][1] + " tab");
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layout.rightMargin = index < items.length - 1 ? ui.dp(8) : 0;
            button.setLayoutParams(layout);
        }
    }

    /* ---------- navigation ---------- */

    void navigate(String destination) {
        // Ignored while signed out, since there is no frame or role to navigate within.
        if (route.isEmpty()) return;
        leave(() -> {
            // Students' history follows StudentNavigation.remember. Other roles push the current
            // route unless they are re-opening it, so tapping the current bar item does not stack
            // duplicates.
            if ("student".equals(sessions.role())) StudentNavigation.remember(history, route, destination);
            else if (!route.equals(destination)) history.push(route);
            open(destination);
        });
    }

    boolean isCurrentRoute(String destination) { return route.equals(destination); }

    void navigateClassroomDestination(String destination) { navigate(destination); }

    /** Switches a classroom tab by re-rendering the payload already loaded for it. */
    void navigateClassroomTab(String destination, JSONObject classroom, String owner, String session) {
        // Re-renders the classroom payload already loaded, with no fetch. It is ignored when the
        // destination does not parse, or when the payload's owner and session differ from the
        // current user and app session.
        StudentClassroomRoute target = StudentClassroomRoute.parse(destination);
        if (target == null || !NativeNotificationRoute.sameSession(owner, session, sessions.userId(), appSession())) return;
        leave(() -> {
            StudentNavigation.remember(history, route, destination);
            // route is set here instead of through open(), because open() would dispatch to a
            // screen that loads again.
            route = destination;
            StudentClassroomViews.show(this, target, classroom);
        });
    }

    void navigateNotification(String destination, String userId, String sessionId) {
        // A notice for another user or app session is ignored.
        if (!NativeNotificationRoute.sameSession(userId, sessionId, sessions.userId(), appSession())) return;
        // Destinations with the school-update: prefix open the public gallery in a browser,
        // carrying the encoded post id; all others are in-app routes.
        if (!destination.startsWith("school-update:")) {
            navigate(destination);
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://school.example/gallery?post="
                    + Uri.encode(destination.substring("school-update:".length())))));
        } catch (ActivityNotFoundException missing) {
            alert("School website unavailable", "Open school.example/gallery in your browser.");
        }
    }

    private void back() {
        leave(() -> {
            // The top of the history comes first. With none, a student away from home goes to
            // StudentNavigation.parent(route), and anyone else goes home. At home with an empty
            // history the target is null and the activity finishes.
            String target = !history.isEmpty() ? history.pop()
                    : "student".equals(sessions.role()) && !route.equals("home") ? StudentNavigation.parent(route)
                    : !route.equals(home()) ? home() : null;
            if (target == null) finish();
            else open(target);
        });
    }

    /** Runs a move away from this screen unless a submission holds it or the user keeps edits. */
    private void leave(Runnable proceed) {
        // A submission or hold blocks leaving outright. Unsaved edits only ask; an unchanged
        // screen moves at once.
        if (navigationBusy()) {
            alert("Submission in progress", "Please wait for your submission to finish before leaving this screen.");
            return;
        }
        if (!dirty) {
            proceed.run();
            return;
        }
        new AlertDialog.Builder(this).setTitle("Discard changes?")
                .setMessage("Your changes on this screen have not been saved.")
                .setNegativeButton("Keep editing", null)
                .setPositiveButton("Discard", (dialog, which) -> {
                    // Busy is checked again because a submission may have started while the dialog
                    // was open.
                    dirty = false;
                    if (!navigationBusy()) proceed.run();
                }).show();
    }

    private void open(String destination) {
        // route is set before drawing, because screen() and fetch() read it for the back arrow,
        // the bar selection and the stale-load check.
        route = destination;
        dirty = false;
        String role = sessions.role();
        // Account and notifications are shared by all roles; trainer and housekeeping routes go to
        // their helpers. Student payment prefixes are stripped by length: "finance:" is 8
        // characters and "finance-payment:" 16, leaving the enrollment id; "payment:" leaves the
        // payment id. Everything else goes to the student screens.
        if (destination.equals("account")) account();
        else if (destination.equals("notifications")) common.notifications();
        else if (role.equals("trainer")) new TrainerScreens(this).open(destination);
        else if (role.equals("housekeeping")) housekeeping.open(destination);
        else if (destination.startsWith("finance:")) new PaymentScreens(this).showForEnrollment(destination.substring(8), false);
        else if (destination.startsWith("finance-payment:")) new PaymentScreens(this).showForEnrollment(destination.substring(16), true);
        else if (destination.equals("submit-payment")) new PaymentScreens(this).showForEnrollment("", true);
        else if (destination.equals("payment-submissions")) new PaymentScreens(this).showHistory();
        else if (destination.startsWith("payment:")) new PaymentScreens(this).showPayment(destination.substring(8));
        else students.open(destination);
    }

    void setDirty(boolean value) { dirty = value; }

    void setSubmissionInFlight(boolean value) { submitting = value; }

    /**
     * A running submission or any outstanding hold blocks navigation.
     */
    boolean navigationBusy() { return submitting || holds > 0; }

    /** Holds navigation like a running submission until the returned release runs (once). */
    Runnable holdSubmissionNavigation() {
        // Holds may overlap; navigation is free only after every release has run. The released
        // flag makes extra calls no-ops, so the count cannot be decremented twice by one hold.
        holds++;
        boolean[] released = {false};
        return () -> {
            if (released[0]) return;
            released[0] = true;
            holds--;
        };
    }

    /* ---------- account ---------- */

    private void account() {
        LinearLayout page = screen("Account");
        // Snapshot of the screen counter, so push callbacks that arrive after the user leaves
        // Account do not touch its detached views.
        int shown = screens;
        ui.text(page, sessions.fullName(), 24, true);
        ui.subtitle(page, Ui.s(sessions.user(), "email"));
        if ("student".equals(sessions.role())) {
            LinearLayout records = ui.section(page, "My School Records", "user");
            ui.link(records, "Personal information", () -> navigate("profile"));
            ui.link(records, "Courses & enrollment", () -> navigate("courses"));
            ui.link(records, "Registrar requirements", () -> navigate("requirements"));
            ui.link(records, "TESDA registration", () -> navigate("tesda"));
        }
        LinearLayout alerts = ui.section(page, "Phone Alerts", "phone");
        TextView state = ui.text(alerts, push.stateText(), 14, false);
        Button toggle = ui.secondary(alerts, "", () -> {});
        Runnable refresh = () -> {
            if (shown != screens) return;
            state.setText(push.stateText());
            toggle.setText(push.isEnabled() ? "Turn off phone alerts" : "Turn on phone alerts");
            toggle.setEnabled(true);
        };
        // Fills in the state text and button label right away, before any status reply arrives.
        refresh.run();
        NativePushManager.Status done = (success, message) -> {
            refresh.run();
            if (!success) alert("Phone alerts", message);
        };
        toggle.setOnClickListener(view -> {
            // Disabled until the push manager answers; done runs refresh, which enables it again.
            toggle.setEnabled(false);
            if (push.isEnabled()) push.disable(done);
            else push.enable(done);
        });
        // The push manager is handed this screen's refresh; a later Account screen gives it a new
        // one, and refresh's own guard covers older ones.
        push.setStatusListener(refresh);
        push.refreshStatus((success, message) -> refresh.run());
        LinearLayout signOut = ui.row();
        page.addView(signOut);
        signOut.addView(ui.icon("log-out", 20, Ui.RED));
        ui.link(signOut, "  Sign out", this::signOut).setTextColor(Ui.RED);
    }

    /* ---------- loading and messages ---------- */

    void load(String title, String path, Consumer<JSONObject> consumer) { fetch(title, path, "", consumer, false); }

    void loadCached(String title, String path, Consumer<JSONObject> consumer) { fetch(title, path, "", consumer, true); }

    void loadCachedWithFallback(String title, String path, String fallbackPath, Consumer<JSONObject> consumer) {
        fetch(title, path, fallbackPath, consumer, true);
    }

    private void fetch(String title, String path, String fallback, Consumer<JSONObject> consumer, boolean cached) {
        LinearLayout page = screen(title);
        page.addView(new ProgressBar(this));
        ui.subtitle(page, "Loading…");
        // The counter and route are captured after screen() has bumped the counter; current()
        // requires both to be unchanged and the activity alive.
        int expected = screens;
        String expectedRoute = route;
        ApiClient.Callback callback = new ApiClient.Callback() {
            @Override public void success(JSONObject body) { if (current()) consumer.accept(body); }
            @Override public void failure(ApiClient.ApiException failure) {
                if (!current()) return;
                // The fallback is tried once for any failure except 401, with an empty fallback of
                // its own so there is no chain; if path returns 404, fallbackPath is loaded and
                // its failure is final.
                if (!fallback.isEmpty() && failure.status != 401) {
                    fetch(title, fallback, "", consumer, cached);
                    return;
                }
                // A 401 or an ended identity goes to error(), which ends the session instead of
                // offering Retry.
                if (failure.status == 401 || NativeNotificationPolicy.terminalIdentity(failure.status, failure.code)) {
                    error(failure, null);
                    return;
                }
                page.removeAllViews();
                LinearLayout notice = ui.section(page, title + " unavailable", "clock");
                ui.subtitle(notice, failure.getMessage());
                // Retry runs the whole fetch again with the original fallback, drawing a fresh
                // loading screen under a new counter.
                ui.button(notice, "Retry", () -> fetch(title, path, fallback, consumer, cached));
            }
            private boolean current() { return expected == screens && expectedRoute.equals(route) && !isDestroyed(); }
        };
        if (cached) api.getCached(path, callback);
        else api.get(path, callback);
    }

    void alert(String title, String message) {
        // A dialog needs a live window, so messages for a destroyed activity are dropped.
        if (isDestroyed()) return;
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /** A 401 or a closed account ends the session; anything else offers Retry. */
    void error(ApiClient.ApiException failure, Runnable retry) {
        if (failure.status == 401) {
            // The empty-route check keeps a second failure from ending a session that is already
            // over.
            if (!route.isEmpty()) endSession("Your session has ended. Please sign in again.");
            return;
        }
        if (NativeNotificationPolicy.terminalIdentity(failure.status, failure.code)) {
            if (!route.isEmpty()) endSession(failure.getMessage());
            return;
        }
        // A null retry gives a dialog with only Close.
        if (isDestroyed()) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Unable to continue")
                .setMessage(failure.getMessage()).setNegativeButton("Close", null);
        if (retry != null) dialog.setPositiveButton("Retry", (ignored, which) -> retry.run());
        dialog.show();
    }

    /* ---------- inbox ---------- */

    void refreshInboxCount() { inbox.refresh(); }

    private void fetchInbox(NativeInboxMonitor.Completion completion) {
        api.get("/notifications?page=0&unread=false", new ApiClient.Callback() {
            @Override public void success(JSONObject body) {
                List<NativeInboxMonitor.Notice> notices = new ArrayList<>();
                // Entries that are not objects are skipped; each notice keeps id, title, body and
                // the created_at time parsed by StudentCourseworkPolicy.instant. optInt gives 0
                // when the unread count is missing.
                JSONArray items = Ui.array(body, "items");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    notices.add(new NativeInboxMonitor.Notice(Ui.s(item, "id"), Ui.s(item, "title"),
                            Ui.s(item, "body"), StudentCourseworkPolicy.instant(Ui.s(item, "created_at"))));
                }
                completion.success(notices, body.optInt("unread"));
            }
            // Any failure is passed on as a bare failure; the monitor gets no status or message.
            @Override public void failure(ApiClient.ApiException error) { completion.failure(); }
        });
    }

    /* ---------- images, files and pickers ---------- */

    void loadImage(String location, ImageView view) { image(location, view, false); }

    /** A school picture that is simply left out when it cannot be shown. */
    void loadPublicImage(String location, ImageView view) { image(location, view, true); }

    private void image(String location, ImageView view, boolean hideOnFailure) {
        api.loadImage(location, new ApiClient.ImageCallback() {
            // On failure the view keeps what it showed, unless hideOnFailure removes it from the
            // layout.
            @Override public void success(android.graphics.Bitmap image) { view.setImageBitmap(image); }
            @Override public void failure(ApiClient.ApiException error) {
                if (hideOnFailure) view.setVisibility(View.GONE);
            }
        });
    }

    void capturePhoto(Consumer<Attachment> consumer) {
        try {
            // The photo goes to cache/photos under a millisecond-stamped name. The URI authority
            // is the package name plus ".files", which must match the app's FileProvider.
            // getUriForFile throws IllegalArgumentException when the folder is not covered, which
            // the catch turns into an alert.
            File folder = new File(getCacheDir(), "photos");
            folder.mkdirs();
            photo = new File(folder, "photo-" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", photo);
            // The consumer is stored only after the URI was created, so a failure above leaves any
            // earlier picker target in place.
            picked = consumer;
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION), REQUEST_PHOTO);
        } catch (ActivityNotFoundException | IllegalArgumentException missing) {
            alert("Camera unavailable", "Choose a saved photo instead.");
        }
    }

    void chooseAttachment(String[] mimeTypes, Consumer<Attachment> consumer) {
        try {
            picked = consumer;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes), REQUEST_ATTACHMENT);
        } catch (ActivityNotFoundException missing) {
            alert("Files unavailable", "Install a file manager to choose a document.");
        }
    }

    /** A receipt or document: a new photo, or a saved photo or PDF. */
    void pickReceipt(Consumer<Attachment> consumer) {
        new AlertDialog.Builder(this).setTitle("Add a file").setItems(
                new String[]{"Take a photo", "Choose photo or PDF"},
                (dialog, which) -> {
                    // Item 0 opens the camera; item 1 opens the picker limited to JPEG, PNG, WebP
                    // and PDF.
                    if (which == 0) capturePhoto(consumer);
                    else chooseAttachment(new String[]{"image/jpeg", "image/png", "image/webp", "application/pdf"}, consumer);
                }).show();
    }

    /** Asks where to save the file, then writes it there. */
    void saveDocument(String name, String mime, byte[] bytes) {
        try {
            document = bytes;
            documentName = name;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime).putExtra(Intent.EXTRA_TITLE, name), REQUEST_SAVE);
        } catch (ActivityNotFoundException missing) {
            alert("Files unavailable", "Install a file manager to save this file.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = data == null ? null : data.getData();
        // The photo is delivered only when the camera reported success and the file is non-empty.
        // The URI is built again from the file, and the size comes from the file itself.
        if (request == REQUEST_PHOTO && result == Activity.RESULT_OK && photo != null && photo.length() > 0) {
            Uri saved = FileProvider.getUriForFile(this, getPackageName() + ".files", photo);
            deliver(new Attachment(saved, photo.getName(), "image/jpeg", photo.length()));
        } else if (request == REQUEST_ATTACHMENT && result == Activity.RESULT_OK && uri != null) {
            try {
                // The permanent read grant is optional; on SecurityException the temporary grant
                // from the picker is still used.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException notPersistable) {
                // The grant still lasts while this activity runs.
            }
            deliver(describe(uri));
        } else if (request == REQUEST_SAVE && result == Activity.RESULT_OK && uri != null && document != null) {
            // Any failure while opening or writing, including a null stream, ends in the same
            // alert. The bytes are released after either outcome.
            try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                if (output == null) throw new IllegalStateException("No file");
                output.write(document);
                alert("File saved", documentName + " was saved.");
            } catch (Exception failed) {
                alert("File not saved", "The file could not be written. Try another location.");
            }
            document = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == NativePushManager.PERMISSION_REQUEST) {
            // Only the first permission result counts; an empty results array is treated as
            // denied.
            push.permissionResult(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void deliver(Attachment attachment) {
        // picked is cleared before the call, so each pick is delivered at most once and a consumer
        // that opens another picker sets a fresh target.
        Consumer<Attachment> consumer = picked;
        picked = null;
        if (consumer != null) consumer.accept(attachment);
    }

    private Attachment describe(Uri uri) {
        // The name starts as the URI's last path segment, or "file" when there is none, and the
        // size as -1. The provider's display name and size replace them when its row has them.
        String name = uri.getLastPathSegment() == null ? "file" : uri.getLastPathSegment();
        long size = -1;
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameColumn >= 0 && !cursor.isNull(nameColumn)) name = cursor.getString(nameColumn);
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn);
            }
        } catch (RuntimeException unreadable) {
            // The name and size stay unknown; the upload still checks the size as it reads.
        }
        // A provider that reports no type gives application/octet-stream.
        String mime = getContentResolver().getType(uri);
        return new Attachment(uri, name, mime == null ? "application/octet-stream" : mime, size);
    }
}
