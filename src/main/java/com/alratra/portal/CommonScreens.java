/*
 * Builds the notifications inbox screen from paged server data and lets the user filter it, open
 * items and mark them as read. Each load captures the user id and app session id. Every callback
 * checks those ids, and actions also check that the screen is still attached and routed, so a late
 * response after sign-out or navigation is dropped. The shared pending flag works with the
 * controls list to disable every registered button while an open or read request is in flight.
 * begin sets the flag and the success and failure paths clear it, after which the screen navigates
 * away or reloads a page.
 */
package com.alratra.portal;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommonScreens {
    private final MainActivity activity;
    /**
     * Survives reloads of the screen and selects the unread query parameter sent with every page
     * request.
     */
    private boolean unreadOnly;
    /**
     * True from a successful begin until that request's success or failure callback runs; while
     * set, reloads and new actions are refused.
     */
    private boolean pending;
    /**
     * Buttons that pending() enables or disables together; cleared on every rebuild so it only
     * holds buttons of the screen currently shown.
     */
    private final List<View> controls = new ArrayList<>();

    CommonScreens(MainActivity activity) {
        this.activity = activity;
    }

    void notifications() {
        notifications(0);
    }

    private void notifications(int page) {
        // Refusing a reload while a request is pending keeps the page from being rebuilt under an
        // in-flight open or read.
        if (pending) return;
        // The identity is captured before the request so the callback can tell whether the user or
        // session changed meanwhile.
        String userId = activity.sessions.userId();
        String sessionId = activity.sessions.session().optString("appSessionId");
        int limit = 30;
        activity.load("Notifications", "/notifications?page=" + page + "&unread=" + unreadOnly, data -> {
            // The response is ignored unless the session is unchanged and the server echoes the
            // same userId.
            if (!sameSession(userId, sessionId) || !userId.equals(Ui.s(data, "userId"))) return;
            // Counts are clamped so a missing or negative value shows as 0.
            int total = Math.max(0, data.optInt("total"));
            int unread = Math.max(0, data.optInt("unread"));
            int all = Math.max(0, data.optInt("totalAll"));
            JSONArray items = Ui.array(data, "items");
            // An empty page past the end, for example after items were marked read under the
            // unread filter, jumps to the last page that exists: total 45 gives (45-1)/30 = 1, and
            // total 0 gives page 0, where the page > 0 guard stops further jumps.
            if (items.length() == 0 && page > 0 && total <= page * limit) {
                notifications(Math.max(0, (total - 1) / limit));
                return;
            }
            LinearLayout root = activity.screen("Notifications");
            // The previous screen's buttons are gone, so they are dropped before new ones are
            // registered.
            controls.clear();
            activity.ui.text(root, "Notifications", 24, true);
            activity.ui.subtitle(root, unread + " unread · " + all + " total");
            phoneAlerts(root, userId, sessionId);

            LinearLayout list = activity.ui.section(root, "School Updates", "bell");
            LinearLayout filters = activity.ui.row();
            list.addView(filters);
            // The active filter is a primary button that does nothing; the inactive one is a
            // secondary button that switches the filter and reloads from page 0.
            Button allFilter = unreadOnly
                    ? activity.ui.secondary(filters, "All (" + all + ")", () -> {
                        unreadOnly = false;
                        notifications(0);
                    })
                    : activity.ui.button(filters, "All (" + all + ")", () -> {});
            control(allFilter, false);
            Button unreadFilter = !unreadOnly
                    ? activity.ui.secondary(filters, "Unread (" + unread + ")", () -> {
                        unreadOnly = true;
                        notifications(0);
                    })
                    : activity.ui.button(filters, "Unread (" + unread + ")", () -> {});
            control(unreadFilter, true);

            LinearLayout toolbar = activity.ui.row();
            list.addView(toolbar);
            control(activity.ui.link(toolbar, "Refresh", () -> {
                activity.refreshInboxCount();
                notifications(page);
            }), false);
            String through = Ui.s(data, "readThrough");
            // Mark all is offered only when the server's readThrough parses as an instant. That
            // cutoff is sent back so notifications newer than this load stay unread.
            if (unread > 0 && validCutoff(through)) {
                control(activity.ui.link(toolbar, "Mark all as read", () ->
                        new AlertDialog.Builder(activity)
                                .setTitle("Mark all as read?")
                                .setMessage("Mark notifications received before this inbox refresh as read. Newer notifications will stay unread.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Mark all as read", (dialog, which) -> {
                                    // The dialog can be confirmed after navigation or a session
                                    // change, so the screen is re-checked first.
                                    if (current(root, userId, sessionId)) {
                                        acknowledge(root, userId, sessionId, Ui.json("through", through), page);
                                    }
                                }).show()), true);
            }
            if (items.length() == 0) {
                activity.ui.space(list, 16);
                activity.ui.text(list, unreadOnly ? "You’re all caught up" : "No notifications yet", 17, true);
                activity.ui.subtitle(list, unreadOnly
                        ? "You have no unread school updates."
                        : "Payment reviews, enrollment and requirement updates will appear here.");
                // Added to controls directly rather than through control(), so it keeps its own
                // layout but is still disabled while a request is pending.
                if (unreadOnly) controls.add(activity.ui.link(list, "View all notifications", () -> {
                    unreadOnly = false;
                    notifications(0);
                }));
            }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                // Entries that are not JSON objects are skipped.
                if (item == null) continue;
                String id = Ui.s(item, "id");
                activity.ui.divider(list);
                LinearLayout row = activity.ui.column();
                list.addView(row);
                activity.ui.space(row, 12);
                TextView eyebrow = activity.ui.text(row, category(Ui.s(item, "event_key")), 11, false);
                eyebrow.setTextColor(Ui.MUTED);
                // An item counts as unread when read_at is absent or empty.
                boolean isUnread = Ui.s(item, "read_at").isEmpty();
                if (isUnread) activity.ui.badge(row, "Unread", "navy");
                activity.ui.text(row, Ui.s(item, "title"), 17, true);
                activity.ui.text(row, Ui.s(item, "body"), 14, false);
                TextView created = activity.ui.text(row, displayDate(Ui.s(item, "created_at")), 11, false);
                created.setTextColor(Ui.MUTED);
                LinearLayout actions = activity.ui.row();
                row.addView(actions);
                // Only the link label depends on whether the href maps to a school-update
                // destination; the link always calls open, which resolves the route again from the
                // server's reply.
                boolean targetAvailable = NativeNotificationRoute.destination(activity.sessions.role(), Ui.s(item, "href"))
                        .startsWith("school-update:");
                control(activity.ui.link(actions, targetAvailable ? "Open school update" : "Open", () -> open(root, userId, sessionId, id)), false);
                if (isUnread) {
                    control(activity.ui.link(actions, "Mark as read", () ->
                            acknowledge(root, userId, sessionId, Ui.json("id", id), page)), true);
                }
                activity.ui.space(row, 8);
            }
            // Ceiling division with a minimum of 1: total 61 gives (61+29)/30 = 3 pages, and total
            // 0 still shows 1 page.
            int pages = Math.max(1, (total + limit - 1) / limit);
            activity.ui.subtitle(root, "Page " + (page + 1) + " of " + pages);
            LinearLayout navigation = activity.ui.row();
            root.addView(navigation);
            if (page > 0) control(activity.ui.secondary(navigation, "Previous", () -> notifications(page - 1)), false);
            // Next appears only when items remain beyond this page: page 1 with total 61 gives 60
            // < 61, so it is shown.
            if ((page + 1) * limit < total) control(activity.ui.secondary(navigation, "Next", () -> notifications(page + 1)), true);

            activity.ui.divider(root);
            controls.add(activity.ui.link(root, "Phone notification settings", () -> activity.navigate("account")));
        });
    }

    /**
     * Shows a placeholder, then registers refresh as the push status listener and asks for a
     * status refresh. refresh ignores any update that arrives once this screen is no longer
     * current.
     */
    private void phoneAlerts(LinearLayout root, String userId, String sessionId) {
        LinearLayout panel = activity.ui.section(root, "Phone Alerts", "bell");
        TextView status = activity.ui.text(panel, "Checking this phone’s notification registration…", 14, false);
        activity.ui.subtitle(panel, "Your in-app inbox works even when Android phone alerts are off. App 0.2.8-test");
        Button settings = activity.ui.link(panel, "Phone alert settings", () -> activity.navigate("account"));
        controls.add(settings);
        Runnable refresh = () -> {
            if (!current(root, userId, sessionId)) return;
            status.setText(activity.push.stateText());
            // Only when push is configured, enabled and permitted does the link read as plain
            // settings; otherwise it invites the user to enable alerts.
            boolean active = activity.push.isConfigured() && activity.push.isEnabled()
                    && activity.push.hasNotificationPermission();
            settings.setText(active ? "Phone alert settings" : "Enable / check phone alerts");
        };
        activity.push.setStatusListener(refresh);
        activity.push.refreshStatus((success, message) -> refresh.run());
    }

    /**
     * On success, refreshes the badge count and navigates to the route built from the returned
     * href. If no route exists, the user is alerted and the inbox reloads at page 0.
     */
    private void open(LinearLayout root, String userId, String sessionId, String id) {
        if (!begin(root, userId, sessionId)) return;
        activity.api.post("/notifications/open", Ui.json("id", id), new ApiClient.Callback() {
            public void success(JSONObject data) {
                pending(false);
                // Besides the current-screen check, the server must confirm the same user before
                // navigation.
                if (!current(root, userId, sessionId)
                        || !userId.equals(Ui.s(data, "userId"))) return;
                activity.refreshInboxCount();
                String destination = NativeNotificationRoute.destination(activity.sessions.role(), Ui.s(data, "href"));
                if (destination.isEmpty()) {
                    activity.alert("Screen unavailable", "This update does not have a screen in this app version. Its full message remains in your notification inbox.");
                    notifications(0);
                    return;
                }
                activity.navigateNotification(destination, userId, sessionId);
            }
            public void failure(ApiClient.ApiException error) {
                failed(root, userId, sessionId, error);
            }
        });
    }

    /**
     * body is either {"id": id} for one item or {"through": cutoff} for all. On success the same
     * page reloads, and notifications() moves back a page if that one is now empty.
     */
    private void acknowledge(LinearLayout root, String userId, String sessionId, JSONObject body, int page) {
        if (!begin(root, userId, sessionId)) return;
        activity.api.post("/notifications/read", body, new ApiClient.Callback() {
            public void success(JSONObject data) {
                pending(false);
                if (!current(root, userId, sessionId)) return;
                activity.refreshInboxCount();
                notifications(page);
            }
            public void failure(ApiClient.ApiException error) {
                failed(root, userId, sessionId, error);
            }
        });
    }

    /**
     * Gate for open and acknowledge. It refuses when a request is pending, the screen is stale, or
     * the activity is busy with a submission, which also shows an alert. On success every control
     * is disabled.
     */
    private boolean begin(LinearLayout root, String userId, String sessionId) {
        if (pending || !current(root, userId, sessionId)) return false;
        if (activity.navigationBusy()) {
            activity.alert("Submission in progress", "Please wait for your submission before opening another record.");
            return false;
        }
        pending(true);
        return true;
    }
    private void failed(LinearLayout root, String userId, String sessionId, ApiClient.ApiException error) {
        // pending is cleared before the staleness check so the flag never stays stuck, even when
        // the screen has been left.
        pending(false);
        if (!current(root, userId, sessionId)) return;
        // A 401 goes to the activity's error handling with a reload from page 0 as its follow-up
        // action.
        if (error.status == 401) {
            activity.error(error, () -> notifications(0));
            return;
        }
        String title = "notification_unavailable".equals(error.code) ? "Notification unavailable" : "Unable to update notification";
        activity.alert(title, error.getMessage());
    }
    /**
     * Requires a live session whose ids still match the captured ones, as compared by
     * NativeNotificationRoute.
     */
    private boolean sameSession(String userId, String sessionId) {
        return activity.sessions.hasSession() && NativeNotificationRoute.sameSession(
                userId,
                sessionId,
                activity.sessions.userId(),
                activity.sessions.session().optString("appSessionId"));
    }
    /**
     * Adds to the session check that this screen's root is still on screen and the notifications
     * route is active.
     */
    private boolean current(LinearLayout root, String userId, String sessionId) {
        return root.isAttachedToWindow()
                && activity.isCurrentRoute("notifications")
                && sameSession(userId, sessionId);
    }
    private void pending(boolean value) {
        pending = value;
        for (View control : controls) control.setEnabled(!value);
    }
    private void control(Button button, boolean last) {
        controls.add(button);
        // Width 0 with weight 1 gives buttons equal widths in their row. The 8dp gap is left off
        // the last button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.rightMargin = last ? 0 : activity.ui.dp(8);
        button.setLayoutParams(params);
    }
    /**
     * Any value Instant.parse rejects, including a missing readThrough, returns false and hides
     * Mark all.
     */
    private boolean validCutoff(String value) {
        try { Instant.parse(value); return true; }
        catch (Exception error) { return false; }
    }
    /**
     * Prefixes are tested first and in order, so "requirement:payment" is Requirements. The
     * fallback regex matches anywhere in the key, so "invoice:billing_due" is Payments.
     */
    private String category(String event) {
        if (event.startsWith("requirement:")) return "Requirements";
        if (event.startsWith("payment_schedule:")) return "Payment Schedule";
        if (event.startsWith("application:") || event.startsWith("enrollment:") || event.startsWith("student_registration:")) return "Registrar";
        return event.matches(".*(payment|submission|review|billing|allocation|posted).*") ? "Payments" : "School Updates";
    }
    /**
     * Shows the instant in Manila time with English (Philippines) month names; a value that fails
     * to parse is shown unchanged.
     */
    private String displayDate(String value) {
        try {
            return Instant.parse(value).atZone(ZoneId.of("Asia/Manila"))
                    .format(DateTimeFormatter.ofPattern("MMM d, yyyy · h:mm a", Locale.forLanguageTag("en-PH")));
        } catch (Exception error) { return value; }
    }
}
