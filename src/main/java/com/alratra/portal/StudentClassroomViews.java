/*
 * Builds the student classroom screen from a JSON payload: a header with links, a tab strip, and
 * then one tab body chosen by the route's tab, where any tab other than "stream" or "classwork"
 * renders My Work. Each coursework item is turned into a StudentCourseworkPolicy through state(),
 * and the stream metrics, the My Work filter totals and each card's badge and action are all read
 * from those states. Taps that change tab or filter inside the screen go through ViewState, which
 * passes the already loaded payload along with the user and session captured when the screen was
 * built. The public navigation overload has no ViewState and navigates by destination string
 * instead. Timestamps are parsed as instants and shown in Asia/Manila time.
 */
package com.alratra.portal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudentClassroomViews {
    private StudentClassroomViews() {}

    /**
     * Header, tabs, refresh and conduct links are drawn before the missingSchema check, so an
     * unavailable classroom still offers navigation and refresh and only the tab body is skipped.
     * Counts is built from every coursework item whatever the tab, though only stream and My Work
     * read it.
     */
    static void show(MainActivity activity, StudentClassroomRoute route, JSONObject data) {
        // Created before anything is drawn so every tab and filter lambda below reuses this
        // payload and the identity captured now.
        ViewState view = new ViewState(activity, route, data);
        LinearLayout page = activity.screen("Classroom");
        JSONObject batch = Ui.object(data, "batch");
        activity.ui.link(page, "Back to My Classrooms", () -> activity.navigate("classrooms"));
        LinearLayout hero = activity.ui.section(page, Ui.first(batch, "batch_name", "name"), "book");
        activity.ui.subtitle(hero, Ui.first(Ui.object(batch, "courses"), "name", "course_name"));
        // The schedule line appears only when the text is non-empty.
        if (!Ui.s(batch, "training_schedule").isEmpty()) activity.ui.subtitle(hero, Ui.s(batch, "training_schedule"));
        navigation(activity, page, route.batchId, route.tab, view);
        // Re-navigates to the current tab and filter, unlike ViewState.open, which reuses the
        // loaded payload.
        activity.ui.link(page, "Refresh Classroom", () -> activity.navigate(StudentClassroomRoute.destination(
                route.batchId, route.tab, route.filter)));
        activity.ui.link(page, "Classroom Conduct Policy", () -> activity.conduct.review(page));
        if (data.optBoolean("missingSchema")) {
            activity.ui.subtitle(activity.ui.section(page, "Classroom unavailable", "book"),
                    "Classroom records are not ready. Contact the school administrator.");
            return;
        }
        List<JSONObject> coursework = objects(Ui.array(data, "coursework"));
        Counts counts = new Counts(coursework);
        // Dispatch on tab; unknown tab values fall through to My Work using route.filter.
        if (route.tab.equals("stream")) stream(activity, page, route.batchId, data, counts, view);
        else if (route.tab.equals("classwork")) classwork(activity, page, route.batchId, data, coursework);
        else myWork(activity, page, route, coursework, counts, view);
    }

    static void navigation(MainActivity activity, LinearLayout page, String batchId, String current) {
        navigation(activity, page, batchId, current, null);
    }

    private static void navigation(MainActivity activity, LinearLayout page, String batchId, String current,
                                   ViewState view) {
        activity.showClassroomTabs(batchId, current, tab -> {
            if (view == null) activity.navigateClassroomDestination(StudentClassroomRoute.destination(
                    batchId, tab, "todo"));
            else if (!current.equals(tab)) view.open(tab, "todo");
        });
    }

    /**
     * The buttons and links here call view.open, so view must be non-null; show always supplies
     * one.
     */
    private static void stream(MainActivity activity, LinearLayout page, String batchId, JSONObject data,
                               Counts counts, ViewState view) {
        LinearLayout work = activity.ui.section(page, "My Work", "clipboard");
        LinearLayout stats = activity.ui.row();
        work.addView(stats);
        metric(activity, stats, "All to do", counts.todo, Ui.NAVY);
        // Missing turns red only when at least one item is overdue, otherwise green.
        metric(activity, stats, "Missing", counts.missing, counts.missing > 0 ? Ui.RED : Ui.GREEN);
        if (counts.missing > 0) {
            // Missing is a subset of All to do because the policy only marks pending work as
            // missing, and pending work is always to do.
            activity.ui.subtitle(work, "Missing: " + counts.missingAssignments + " assignments · "
                    + counts.missingQuizzes + " quizzes. Included in All to do.");
            activity.ui.button(work, "Review Missing Work", () -> view.open("my-work", "missing"));
        } else activity.ui.subtitle(work, "You have no missing assignments or quizzes.");
        activity.ui.link(work, "View My Work", () -> view.open("my-work", "todo"));

        activity.ui.text(page, "Classroom Stream", 21, true);
        activity.ui.subtitle(page, "Announcements and reminders from your trainer.");
        JSONArray posts = Ui.array(data, "posts");
        // Empty-state card; with no posts the loop below adds nothing. Posts are drawn in the
        // order received, with no sorting.
        if (posts.length() == 0) {
            LinearLayout empty = activity.ui.section(page, "No classroom posts yet", "book");
            activity.ui.subtitle(empty, "Your trainer's announcements will appear here. Lessons and "
                    + "assignments are in Classwork.");
            activity.ui.link(empty, "Open Classwork", () -> view.open("classwork", "todo"));
        }
        for (JSONObject post : objects(posts)) {
            LinearLayout card = activity.ui.card(page);
            // A pinned post shows "Pinned" in place of its post type label.
            activity.ui.badge(card, post.optBoolean("is_pinned") ? "Pinned" : Ui.label(
                    Ui.s(post, "post_type")), "slate");
            activity.ui.text(card, Ui.s(post, "title"), 18, true);
            activity.ui.text(card, ClassroomViews.plain(Ui.s(post, "content")), 15, false);
            activity.ui.subtitle(card, displayDate(Ui.s(post, "created_at")));
            ClassroomViews.resourceLinks(activity, card, Ui.array(post, "attachments"));
            NativeContentReport.actions(activity, card, batchId, "post", post);
        }
    }

    /**
     * Coursework is grouped by module_id into collapsible topic cards; items whose module_id
     * matches no module are listed afterwards under General Classwork.
     */
    private static void classwork(MainActivity activity, LinearLayout page, String batchId, JSONObject data,
                                  List<JSONObject> coursework) {
        activity.ui.text(page, "Classwork", 21, true);
        activity.ui.subtitle(page, "Open a topic to find its lessons, assignments, and quizzes.");
        List<JSONObject> modules = objects(Ui.array(data, "modules"));
        // The empty state needs both lists empty; with modules empty but coursework present, every
        // item lands in General Classwork.
        if (modules.isEmpty() && coursework.isEmpty()) {
            empty(activity, page, "No classwork published yet", "Your trainer will publish learning materials "
                    + "and work here.");
            return;
        }
        for (JSONObject module : modules) {
            String moduleId = Ui.s(module, "id");
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject item : coursework) {
                if (moduleId.equals(Ui.s(item, "module_id"))) items.add(item);
            }
            LinearLayout card = activity.ui.card(page);
            activity.ui.badge(card, Ui.label(Ui.s(module, "competency_type")), "navy");
            // The no-op action is a placeholder replaced by the listener set below; the header
            // text carries the item count and an arrow showing the collapsed state.
            Button header = activity.ui.secondary(card, Ui.s(module, "title") + " · " + items.size()
                    + " item(s)  ▾", () -> {});
            LinearLayout body = activity.ui.column();
            card.addView(body);
            body.setVisibility(View.GONE);
            // Single-element arrays let the click lambda change these flags, since captured locals
            // must be effectively final. loaded stops the body being built twice; read stops the
            // read request from repeating.
            boolean[] loaded = {false};
            boolean[] read = {false};
            header.setOnClickListener(clickedView -> {
                // showing is true when the body was hidden, so each tap toggles it and flips the
                // arrow.
                boolean showing = body.getVisibility() != View.VISIBLE;
                body.setVisibility(showing ? View.VISIBLE : View.GONE);
                header.setText(Ui.s(module, "title") + " · " + items.size() + " item(s)  "
                        + (showing ? "▴" : "▾"));
                // The body is filled lazily on the first expand only; collapsing just hides it,
                // keeping its views.
                if (showing && !loaded[0]) {
                    loaded[0] = true;
                    if (!Ui.s(module, "description").isEmpty()) {
                        activity.ui.text(body, ClassroomViews.plain(Ui.s(module, "description")), 14, false);
                    }
                    ClassroomViews.resourceLinks(activity, body, Ui.array(module, "attachments"));
                    // Sorts the captured items list in place on first expand; the count in the
                    // header is unaffected.
                    items.sort(recentFirst());
                    NativeContentReport.actions(activity, body, batchId, "module", module);
                    for (JSONObject item : items) workCard(activity, body, batchId, item);
                    if (items.isEmpty()) activity.ui.subtitle(body,
                            "No learning items have been published in this topic yet.");
                }
                // The topic is marked read at most once per screen while requests succeed; a
                // failure clears the flag so the next expand retries, and the alert shows only
                // while the page is still attached to a window.
                if (showing && !read[0]) {
                    read[0] = true;
                    activity.api.post("/student/classrooms/" + batchId + "/modules/" + moduleId + "/read",
                            new JSONObject(), new ApiClient.Callback() {
                        @Override public void success(JSONObject ignored) {}
                        @Override public void failure(ApiClient.ApiException error) {
                            read[0] = false;
                            if (page.isAttachedToWindow()) activity.alert(
                                    "Unable to mark topic as read", error.getMessage());
                        }
                    });
                }
            });
        }
        // An item goes to General when no module id equals its module_id, including items with an
        // empty or unknown module_id.
        List<JSONObject> general = new ArrayList<>();
        for (JSONObject item : coursework) {
            boolean grouped = false;
            for (JSONObject module : modules) {
                if (Ui.s(module, "id").equals(Ui.s(item, "module_id"))) {
                    grouped = true;
                    break;
                }
            }
            if (!grouped) general.add(item);
        }
        if (!general.isEmpty()) {
            activity.ui.text(page, "General Classwork", 18, true);
            general.sort(recentFirst());
            for (JSONObject item : general) workCard(activity, page, batchId, item);
        }
    }

    /**
     * Draws three equal-width filter buttons, with the current filter in the primary style and
     * selected state; tapping the current filter does nothing.
     */
    private static void myWork(MainActivity activity, LinearLayout page, StudentClassroomRoute route,
                               List<JSONObject> coursework, Counts counts, ViewState view) {
        activity.ui.text(page, "My Work", 21, true);
        LinearLayout filters = activity.ui.row();
        page.addView(filters);
        String[] values = {"todo", "missing", "submitted"};
        String[] names = {"All to do", "Missing", "Submitted"};
        // Index-aligned with values and names.
        int[] totals = {counts.todo, counts.missing, counts.submitted};
        for (int index = 0; index < values.length; index++) {
            String value = values[index];
            Runnable open = () -> {
                if (!route.filter.equals(value)) view.open("my-work", value);
            };
            String label = names[index] + "\n" + totals[index];
            Button button = value.equals(route.filter)
                    ? activity.ui.button(filters, label, open)
                    : activity.ui.secondary(filters, label, open);
            button.setTextSize(12);
            button.setPadding(activity.ui.dp(4), activity.ui.dp(10), activity.ui.dp(4), activity.ui.dp(10));
            button.setSelected(value.equals(route.filter));
            // Zero width with weight 1 splits the row evenly; every button after the first gets a
            // 6dp left gap.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (index > 0) layout.leftMargin = activity.ui.dp(6);
            button.setLayoutParams(layout);
            // Reads for example "Missing, 2, current filter" for the active button.
            button.setContentDescription(names[index] + ", " + totals[index]
                    + (value.equals(route.filter) ? ", current filter" : ""));
        }
        activity.ui.space(page, 8);
        activity.ui.subtitle(page, route.filter.equals("todo")
                ? "Work awaiting submission, including Missing work and work returned for correction."
                : route.filter.equals("missing")
                ? "Overdue, unsubmitted work. This is part of All to do."
                : "Submitted work and trainer results. Returned work is in All to do.");
        LinearLayout summary = activity.ui.card(page);
        activity.ui.subtitle(summary, "Assignments: " + counts.todoAssignments + " to do · "
                + counts.missingAssignments + " missing");
        activity.ui.subtitle(summary, "Quizzes: " + counts.todoQuizzes + " to do · "
                + counts.missingQuizzes + " missing");
        if (counts.returned > 0) activity.ui.badge(summary, counts.returned
                + " returned · correction needed", "amber");
        List<JSONObject> visible = new ArrayList<>();
        for (JSONObject item : coursework) {
            StudentCourseworkPolicy state = state(item);
            boolean include = route.filter.equals("missing") ? state.missing
                    : route.filter.equals("submitted") ? state.submitted : state.todo;
            if (include) visible.add(item);
        }
        // Submitted work is sorted newest update first; other filters sort by due date ascending,
        // and Instant.MAX places items with no parsable due date last.
        visible.sort(route.filter.equals("submitted")
                ? recentFirst()
                : Comparator.comparing(item -> due(item, Instant.MAX)));
        if (visible.isEmpty()) {
            empty(activity, page, route.filter.equals("missing") ? "No missing work"
                    : route.filter.equals("submitted") ? "No submitted work yet" : "You're all caught up",
                    route.filter.equals("submitted")
                            ? "Your submitted assignments, quizzes, and trainer results will appear here."
                            : "Check Classwork for lessons and future activities.");
        }
        for (JSONObject item : visible) workCard(activity, page, route.batchId, item);
    }

    /**
     * Draws one coursework card whose badge and action text come from the policy. The same card is
     * used by Classwork topics, General Classwork and My Work.
     */
    private static void workCard(MainActivity activity, LinearLayout page, String batchId, JSONObject work) {
        StudentCourseworkPolicy state = state(work);
        LinearLayout card = activity.ui.card(page);
        activity.ui.subtitle(card, Ui.label(Ui.s(work, "type")));
        activity.ui.text(card, Ui.s(work, "title"), 17, true);
        activity.ui.badge(card, state.label, state.tone);
        // due_date falls back to available_until, so an item with only available_until shows the
        // same time on both the Due and Closes lines.
        String due = Ui.first(work, "due_date", "available_until");
        if (!due.isEmpty()) activity.ui.subtitle(card, "Due " + displayDate(due));
        if (!Ui.s(work, "available_from").isEmpty()) {
            activity.ui.subtitle(card, "Opens " + displayDate(Ui.s(work, "available_from")));
        }
        if (!Ui.s(work, "available_until").isEmpty()) {
            activity.ui.subtitle(card, "Closes " + displayDate(Ui.s(work, "available_until")));
        }
        JSONObject submission = Ui.object(work, "studentSubmission");
        if (!Ui.s(submission, "submitted_at").isEmpty()) {
            activity.ui.subtitle(card, "Submitted " + displayDate(Ui.s(submission, "submitted_at")));
        }
        // Score appears only when present and non-null; org.json isNull is true for an absent key
        // too, so a missing max_score drops the " / max" part.
        if (submission.has("score") && !submission.isNull("score")) {
            activity.ui.text(card, "Score: " + submission.optString("score")
                    + (work.isNull("max_score") ? "" : " / " + work.optString("max_score")), 14, true);
        }
        // Feedback and its report actions appear only for work returned for correction.
        if (state.returned && !Ui.s(submission, "feedback").isEmpty()) {
            activity.ui.text(card, Ui.s(submission, "feedback"), 14, false);
            NativeContentReport.actions(activity, card, batchId, "feedback", submission);
        }
        int attachmentCount = Ui.array(work, "attachments").length();
        if (attachmentCount > 0) activity.ui.subtitle(card, attachmentCount + " attachment(s)");
        // The destination has the form "student-coursework:<batch>:<id>", which
        // StudentNavigation.classroomBatch maps back to this batch.
        activity.ui.link(card, state.action, () -> activity.navigate(
                "student-coursework:" + batchId + ":" + Ui.s(work, "id")));
        NativeContentReport.actions(activity, card, batchId, "coursework", work);
    }

    /**
     * Each call reads Instant.now(), so overdue and expiry checks reflect the moment of the call.
     * isInteractiveQuiz defaults to true for quiz and examination types when absent, optInt gives
     * 0 (no time limit) when time_limit_minutes is absent, and the submission's created_at serves
     * as the attempt start.
     */
    static StudentCourseworkPolicy state(JSONObject item) {
        JSONObject submission = Ui.object(item, "studentSubmission");
        String type = Ui.s(item, "type");
        return new StudentCourseworkPolicy(
                type, Ui.s(submission, "status"), Ui.s(submission, "submitted_at"), Ui.s(item, "due_date"),
                Ui.s(item, "available_from"), Ui.s(item, "available_until"), Ui.s(submission, "created_at"),
                item.optInt("time_limit_minutes"), item.optBoolean("isInteractiveQuiz",
                type.equals("quiz") || type.equals("examination")), Instant.now());
    }

    /**
     * Parsed instants are formatted in Manila time as abbreviated month, day, year and 12-hour
     * clock; an empty value becomes "No due date" and unparsable text is returned unchanged.
     */
    static String displayDate(String value) {
        Instant instant = StudentCourseworkPolicy.instant(value);
        if (instant == null) return value.isEmpty() ? "No due date" : value;
        return instant.atZone(ZoneId.of("Asia/Manila")).format(DateTimeFormatter.ofPattern(
                "MMM d, yyyy · h:mm a", Locale.forLanguageTag("en-PH")));
    }

    /**
     * Uses the same due_date then available_until fallback as workCard, returning fallback when
     * neither parses.
     */
    private static Instant due(JSONObject item, Instant fallback) {
        Instant value = StudentCourseworkPolicy.instant(Ui.first(item, "due_date", "available_until"));
        return value == null ? fallback : value;
    }

    /**
     * Orders by updated_at, else created_at, descending; unparsable values map to EPOCH and so
     * sort last after the reversal.
     */
    private static Comparator<JSONObject> recentFirst() {
        return Comparator.<JSONObject, Instant>comparing(item -> {
            Instant value = StudentCourseworkPolicy.instant(Ui.first(item, "updated_at", "created_at"));
            return value == null ? Instant.EPOCH : value;
        }).reversed();
    }

    /**
     * Skips array entries that are not JSON objects, such as nulls, strings or numbers.
     */
    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            if (array.optJSONObject(index) != null) values.add(array.optJSONObject(index));
        }
        return values;
    }

    private static void empty(MainActivity activity, LinearLayout page, String title, String text) {
        activity.ui.subtitle(activity.ui.section(page, title, "book"), text);
    }

    /**
     * Adds an equal-weight column to the row, holding the number in large colored text above its
     * label.
     */
    private static void metric(MainActivity activity, LinearLayout row, String label, int value, int color) {
        LinearLayout column = activity.ui.column();
        column.setPadding(activity.ui.dp(5), activity.ui.dp(8), activity.ui.dp(5), activity.ui.dp(8));
        row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.ui.text(column, String.valueOf(value), 22, true).setTextColor(color);
        activity.ui.subtitle(column, label);
    }

    private static final class Counts {
        int todo;
        int todoQuizzes;
        int todoAssignments;
        int missing;
        int missingQuizzes;
        int missingAssignments;
        int submitted;
        int returned;

        Counts(List<JSONObject> items) {
            for (JSONObject item : items) {
                StudentCourseworkPolicy state = state(item);
                if (state.todo) {
                    todo++;
                    if (state.quiz) todoQuizzes++;
                    else todoAssignments++;
                }
                if (state.missing) {
                    missing++;
                    if (state.quiz) missingQuizzes++;
                    else missingAssignments++;
                }
                if (state.submitted) submitted++;
                if (state.returned) returned++;
            }
        }
    }

    /**
     * owner and session are read once when the screen is built, not at tap time, and are passed
     * with the loaded classroom payload on every in-screen tab or filter change.
     */
    private static final class ViewState {
        final MainActivity activity;
        final StudentClassroomRoute route;
        final JSONObject classroom;
        final String owner;
        final String session;

        ViewState(MainActivity activity, StudentClassroomRoute route, JSONObject classroom) {
            this.activity = activity;
            this.route = route;
            this.classroom = classroom;
            owner = activity.sessions.userId();
            session = activity.sessions.session().optString("appSessionId");
        }

        void open(String tab, String filter) {
            activity.navigateClassroomTab(StudentClassroomRoute.destination(route.batchId, tab, filter),
                    classroom, owner, session);
        }
    }
}
