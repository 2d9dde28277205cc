/*
 * Builds the student-facing screens of the portal: the dashboard, course and classroom lists,
 * profile editing, registrar document requests, TESDA registration forms and grades. open maps a
 * route string to one of these builders, and most of them ask the activity to load a JSON endpoint
 * and then draw cards into a fresh screen from the response. Most writes go through the activity's
 * api client, set the activity's submission-in-flight flag around the request, and on success
 * redraw the same screen from the server. The only state kept between renders is the enrollment
 * chosen in the dashboard's payment schedule, so one instance remembers that choice across
 * dashboard redraws.
 */
package com.alratra.portal;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudentScreens {

    /**
     * The hosting activity supplies loading, navigation, dialogs, the api client and the Ui
     * helpers reached through activity.ui.
     */
    private final MainActivity activity;

    /**
     * Id of the enrollment whose payment schedule the dashboard shows. It stays empty until
     * paymentSchedule resolves an option, and it is kept across dashboard redraws so the spinner
     * choice and the finance link survive a reload on the same instance.
     */
    private String selectedEnrollment = "";

    StudentScreens(MainActivity activity) { this.activity = activity; }

    /**
     * Dispatches a route string to a screen. Exact names are tested before prefixes, and anything
     * unmatched falls back to the dashboard; both "courses" and "enrollment" open the same course
     * list, and "tesda" opens the requirements view limited to its TESDA section.
     */
    void open(String route) {
        // Prefix routes carry an id after the colon: substring(6) strips "tesda:" and
        // substring(12) strips "requirement:", so "requirement:r1" shows only request r1. A
        // non-null StudentClassroomRoute.parse result sends the route to the classroom screen
        // before the coursework prefix is checked.
        if (route.equals("profile")) profile();
        else if (route.equals("finance")) new PaymentScreens(activity).show();
        else if (route.equals("courses")) courses();
        else if (route.equals("enrollment")) courses();
        else if (route.equals("classrooms")) classrooms();
        else if (route.equals("tesda")) requirements(true);
        else if (route.startsWith("tesda:")) tesda(route.substring(6));
        else if (route.equals("grades")) grades();
        else if (route.equals("requirements")) requirements();
        else if (route.startsWith("requirement:")) requirements(false, route.substring(12));
        else if (StudentClassroomRoute.parse(route) != null) classroom(StudentClassroomRoute.parse(route));
        else if (route.startsWith("student-coursework:")) {
            // A coursework route needs exactly two colon-separated ids after its prefix, so
            // "student-coursework:b1:c9" gives b1 and c9. Any other count, including one caused by
            // an extra colon inside an id, falls back to the course list.
            String[] parts = route.substring("student-coursework:".length()).split(":");
            if (parts.length == 2) ClassroomViews.detail(activity, parts[0], parts[1]);
            else courses();
        }
        else home();
    }

    /**
     * Draws the dashboard in order: identity, profile progress and, for non-students, enrollment
     * cards and an apply prompt. Then come the payment, classwork, payment-update and activity
     * areas, whose content comes from the core payload or from a second request.
     */
    private void home() {
        // The callback receives the core payload from whichever of the two given endpoints the
        // activity uses, and it builds a fresh screen each time it runs.
        activity.loadCachedWithFallback("Student dashboard", "/student/dashboard/core", "/me", core -> {
            LinearLayout screen = activity.screen("Student dashboard");
            JSONObject dashboard = Ui.object(core, "dashboard");
            identity(screen, dashboard);
            profileProgress(screen, dashboard);
            JSONArray enrollments = Ui.array(dashboard, "enrollments");
            // Only the exact portalMode value "student" counts as enrolled; a missing or different
            // value shows the applicant view with course cards.
            boolean enrolled = Ui.s(dashboard, "portalMode").equals("student");
            if (!enrolled) {
                courseCards(screen, enrollments);
                // canApply defaults to true, so the apply prompt shows unless the payload
                // explicitly sets it to false.
                if (dashboard.optBoolean("canApply", true)) {
                    LinearLayout notice = activity.ui.section(screen, "Available Courses", "graduation");
                    activity.ui.subtitle(notice, "Select a course to start an enrollment application.");
                    activity.ui.button(notice, "Select Course", () -> activity.navigate("courses"));
                }
            }
            // The four areas are created up front so that detail content can be filled in later in
            // a fixed order, even when it arrives from a separate request after the rest of the
            // screen is drawn.
            LinearLayout paymentArea = activity.ui.column();
            LinearLayout classArea = activity.ui.column();
            LinearLayout transactionArea = activity.ui.column();
            LinearLayout activityArea = activity.ui.column();
            // The payment area is always added. Classwork and activities are added only for
            // students, and payment updates only when there is at least one enrollment, which
            // matches the conditions renderDashboardDetails uses to fill them.
            screen.addView(paymentArea);
            if (enrolled) screen.addView(classArea);
            if (enrollments.length() > 0) screen.addView(transactionArea);
            if (enrolled) screen.addView(activityArea);
            // The core payload may already carry the details; otherwise fetch them separately.
            if (dashboard.has("paymentSchedules")) {
                // Here the same object serves as both the core and the detail payload, so the
                // merge in renderDashboardDetails yields a copy of it.
                renderDashboardDetails(dashboard, dashboard, enrollments, paymentArea,
                        classArea, transactionArea, activityArea);
            } else loadDashboardDetails(screen, dashboard, enrollments, paymentArea,
                    classArea, transactionArea, activityArea);
        });
    }

    /**
     * Shows a loading card in each area, fetches the detail payload, and on success renders it
     * against the core payload already drawn. The retry link calls this method again, and that
     * call clears the areas first.
     */
    private void loadDashboardDetails(LinearLayout screen, JSONObject core, JSONArray enrollments,
            LinearLayout paymentArea, LinearLayout classArea, LinearLayout transactionArea,
            LinearLayout activityArea) {
        // Clearing first means a retry replaces the failure notice in the payment area instead of
        // stacking under it.
        for (LinearLayout area : new LinearLayout[] {
                paymentArea, classArea, transactionArea, activityArea }) {
            area.removeAllViews();
            activity.ui.subtitle(activity.ui.card(area), "Loading school updates…");
        }
        activity.api.get("/student/dashboard/details", new ApiClient.Callback() {
            public void success(JSONObject response) {
                // The reply may arrive after the student has left this screen. Drawing is skipped
                // unless the screen is still attached and the route is still home, so a stale
                // reply never draws onto another page.
                if (!screen.isAttachedToWindow() || !activity.isCurrentRoute("home")) return;
                renderDashboardDetails(core, Ui.object(response, "dashboard"), enrollments,
                        paymentArea, classArea, transactionArea, activityArea);
            }

            public void failure(ApiClient.ApiException error) {
                if (!screen.isAttachedToWindow() || !activity.isCurrentRoute("home")) return;
                // A 401 goes to the activity's error handler with the whole dashboard as the retry
                // action. Any other failure keeps the identity cards and replaces only the detail
                // areas with a retry notice.
                if (error.status == 401) activity.error(error, StudentScreens.this::home);
                else {
                    for (LinearLayout area : new LinearLayout[] {
                            paymentArea, classArea, transactionArea, activityArea }) area.removeAllViews();
                    LinearLayout notice = activity.ui.section(paymentArea,
                            "School updates unavailable", "clock");
                    activity.ui.subtitle(notice, "Your profile is ready. Retry to load "
                            + "schedules, classwork counts, and recent updates.");
                    activity.ui.link(notice, "Retry school updates", () -> loadDashboardDetails(
                            screen, core, enrollments, paymentArea, classArea, transactionArea,
                            activityArea));
                }
            }
        });
    }

    /**
     * Fills the four areas from scratch. The payment schedule reads a merge of core and detail, so
     * keys present in both take the detail value. The other sections read the detail payload
     * alone, while portalMode is always read from core.
     */
    private void renderDashboardDetails(JSONObject core, JSONObject detailPayload,
            JSONArray enrollments, LinearLayout paymentArea, LinearLayout classArea,
            LinearLayout transactionArea, LinearLayout activityArea) {
        for (LinearLayout area : new LinearLayout[] {
                paymentArea, classArea, transactionArea, activityArea }) area.removeAllViews();
        paymentSchedule(paymentArea, merged(core, detailPayload));
        if (Ui.s(core, "portalMode").equals("student")) classroomSummary(
                classArea, detailPayload, enrollments);
        if (enrollments.length() > 0) transactions(
                transactionArea, Ui.object(detailPayload, "transactions"));
        if (Ui.s(core, "portalMode").equals("student")) activities(
                activityArea, Ui.object(detailPayload, "activities"));
    }

    /**
     * Copies core and then detail into a new object, so for a key in both the detail value wins; a
     * core balance of 100 and a detail balance of 80 gives 80. Neither input gains or loses keys.
     */
    private static JSONObject merged(JSONObject core, JSONObject detail) {
        JSONObject result = new JSONObject(); merge(result, core); merge(result, detail);
        return result;
    }

    /**
     * Builds the top card. The left side holds an avatar with initials under a photo, the name,
     * the student number and a status badge. When a student number exists, the right side holds a
     * tappable QR panel and the card adds a cashier barcode link.
     */
    private void identity(LinearLayout screen, JSONObject dashboard) {
        LinearLayout card = activity.ui.card(screen);
        LinearLayout top = activity.ui.row();
        LinearLayout identity = activity.ui.column();
        top.setGravity(Gravity.TOP);
        card.addView(top);
        top.addView(identity, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        String name = Ui.s(dashboard, "displayName");
        // An empty displayName falls back to the full name of the signed-in session.
        if (name.isEmpty()) name = activity.sessions.fullName();
        LinearLayout profile = activity.ui.row();
        identity.addView(profile);
        // The initials view is added before the portrait, and a FrameLayout draws later children
        // on top, so the initials show until the photo loads, and stay if it never does.
        FrameLayout avatar = new FrameLayout(activity);
        avatar.setBackground(activity.ui.background(Ui.SOFT_BLUE, 8, false));
        avatar.setClipToOutline(true);
        // Initials take the first letter of the first and the last word, so a three-word name
        // gives two letters and a one-word name gives one. An empty name splits into a single
        // empty string, which yields "S".
        String[] parts = name.trim().split("\\s+");
        String initials = (parts[0].isEmpty() ? "S" : parts[0].substring(0, 1))
                + (parts.length > 1 ? parts[parts.length - 1].substring(0, 1) : "");
        TextView fallback = new TextView(activity);
        fallback.setText(initials.toUpperCase(Locale.ROOT));
        fallback.setTextColor(Ui.NAVY); fallback.setTextSize(14);
        fallback.setTypeface(activity.ui.typeface(600));
        fallback.setGravity(Gravity.CENTER);
        avatar.addView(fallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView portrait = new ImageView(activity);
        portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        portrait.setContentDescription("Your profile photo"); avatar.addView(portrait,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams avatarSize = new LinearLayout.LayoutParams(
                activity.ui.dp(44), activity.ui.dp(44));
        avatarSize.rightMargin = activity.ui.dp(10);
        profile.addView(avatar, avatarSize);
        // The photo is requested only for a non-empty URL; otherwise the initials stay visible.
        if (!Ui.s(dashboard, "photoUrl").isEmpty())
            activity.loadImage(Ui.s(dashboard, "photoUrl"), portrait);
        activity.ui.text(profile, "STUDENT RECORD", 11, true).setTextColor(Ui.MUTED);
        activity.ui.space(identity, 9);
        activity.ui.text(identity, name, 21, true);
        String studentNumber = Ui.first(dashboard, "studentNumber", "student_no");
        // Without a student number the card says the ID is pending, and no QR or barcode is
        // offered below.
        TextView number = activity.ui.text(identity,
                studentNumber.isEmpty() ? "Student ID pending" : studentNumber, 13, true);
        number.setTextColor(Ui.NAVY); number.setTypeface(Typeface.MONOSPACE);
        String status = Ui.s(dashboard, "status");
        if (status.isEmpty()) status = "Applicant";
        // Only the exact status "Enrolled" is green; an empty status is shown as Applicant in
        // slate.
        activity.ui.badge(identity, status, status.equals("Enrolled") ? "green" : "slate");
        if (!studentNumber.isEmpty()) {
            LinearLayout codePanel = activity.ui.column();
            codePanel.setGravity(Gravity.CENTER_HORIZONTAL);
            // The code panel has a fixed width of 88 dp, while the identity column takes the
            // remaining width through its weight of 1.
            LinearLayout.LayoutParams codePanelSize = new LinearLayout.LayoutParams(
                    activity.ui.dp(88), ViewGroup.LayoutParams.WRAP_CONTENT);
            codePanelSize.leftMargin = activity.ui.dp(10);
            top.addView(codePanel, codePanelSize);
            ImageView qrImage = new ImageView(activity);
            // The QR is rendered at 400 px and scaled into the 88 dp view; tapping it opens the
            // same code enlarged in a dialog.
            qrImage.setImageBitmap(qr(studentNumber));
            qrImage.setContentDescription("Student ID QR. Tap to enlarge.");
            qrImage.setOnClickListener(v -> showIdentityCode(studentNumber, false));
            codePanel.addView(qrImage, new LinearLayout.LayoutParams(
                    activity.ui.dp(88), activity.ui.dp(88)));
            activity.ui.text(codePanel, "Student ID QR", 10, false)
                    .setTextColor(Ui.MUTED);
            activity.ui.divider(card);
            activity.ui.link(card, "Show cashier barcode",
                    () -> showIdentityCode(studentNumber, true));
        }
    }

    /**
     * Shows the student number in a dialog titled with the number, either as a CODE_128 barcode or
     * as a QR code. FIT_CENTER with adjusted bounds keeps the code's aspect ratio inside the
     * dialog.
     */
    private void showIdentityCode(String studentNumber, boolean barcode) {
        ImageView image = new ImageView(activity); image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(activity.ui.dp(16), activity.ui.dp(16),
                activity.ui.dp(16), activity.ui.dp(16));
        image.setImageBitmap(barcode ? barcode(studentNumber) : qr(studentNumber));
        image.setContentDescription((barcode ? "Cashier barcode for " : "Student QR code for ")
                + studentNumber);
        new AlertDialog.Builder(activity).setTitle(studentNumber)
                .setView(image).setPositiveButton("Close", null).show();
    }

    /**
     * Encodes the number as CODE_128 into an 800 by 180 bit matrix and paints set modules black on
     * white. Any encoding exception returns null.
     */
    private Bitmap barcode(String studentNumber) {
        try {
            int width = 800; int height = 180;
            BitMatrix matrix = new MultiFormatWriter().encode(
                    studentNumber, BarcodeFormat.CODE_128, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Pixels are stored row by row, so module (x, y) goes to index y * width + x; with a
            // width of 800, (5, 2) lands at 1605. setPixels then copies them in one call, with a
            // stride equal to the width.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception error) { return null; }
    }

    /**
     * Shows profile completion as a percentage number and a horizontal bar, with a link whose
     * label depends on whether the profile is complete.
     */
    private void profileProgress(LinearLayout screen, JSONObject dashboard) {
        LinearLayout card = activity.ui.card(screen);
        LinearLayout top = activity.ui.row();
        LinearLayout labels = activity.ui.column();
        // The payload value is clamped to 0..100, so 130 shows as 100% and -5 as 0%. A missing
        // value reads as 0.
        int completion = Math.max(0, Math.min(100, dashboard.optInt("profileCompletion")));
        card.addView(top);
        top.addView(labels, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.ui.text(labels, "Profile completion", 14, true);
        activity.ui.text(top, completion + "%", 20, true).setTextColor(Ui.NAVY);
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setProgress(completion);
        progress.setProgressTintList(ColorStateList.valueOf(Ui.NAVY));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFF1F5F9));
        progress.setContentDescription("Profile completion " + completion + " percent");
        LinearLayout.LayoutParams barSize = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.ui.dp(6));
        barSize.topMargin = activity.ui.dp(10); barSize.bottomMargin = activity.ui.dp(4);
        card.addView(progress, barSize);
        // Only exactly 100 reads View Profile and every lower value invites completion; both
        // labels go to the profile route.
        activity.ui.link(card, completion == 100 ? "View Profile" : "Complete Profile",
                () -> activity.navigate("profile"));
    }

    /**
     * Builds the payment schedule section. It resolves which enrollment to show, offers a spinner
     * only when there are several course options, and hands the rows to scheduleRows, which the
     * spinner calls again on each change.
     */
    private void paymentSchedule(LinearLayout screen, JSONObject dashboard) {
        LinearLayout container = activity.ui.section(screen, "Payment Schedule", "calendar");
        JSONArray options = Ui.array(dashboard, "courseOptions");
        JSONArray schedules = Ui.array(dashboard, "paymentSchedules");
        // The link reads selectedEnrollment when tapped, not when drawn, so it follows later
        // spinner choices. With no selection it opens the general finance route.
        activity.ui.link(container, "View Finance", () -> activity.navigate(
                selectedEnrollment.isEmpty() ? "finance" : "finance:" + selectedEnrollment));
        // With no course options the section shows a waiting message, and selectedEnrollment keeps
        // its previous value.
        if (options.length() == 0) {
            activity.ui.subtitle(container, "Your payment schedule will appear after this course is approved and its tuition schedule is prepared.");
            return;
        }
        // Index 0 is the default. A remembered id that matches an option selects that option
        // instead, so a redraw keeps the student's earlier choice.
        int selected = 0; String[] labels = new String[options.length()];
        for (int index = 0; index < options.length(); index++) {
            JSONObject option = options.optJSONObject(index);
            labels[index] = Ui.s(option, "label");
            if (Ui.s(option, "id").equals(selectedEnrollment)) selected = index;
        }
        // Writing the resolved id back means that a remembered id which no longer exists is
        // replaced by the first option's id.
        selectedEnrollment = Ui.s(options.optJSONObject(selected), "id");
        LinearLayout rowsContainer = activity.ui.column();
        // A single option needs no chooser, so the spinner is built only when there are two or
        // more options.
        if (options.length() > 1) {
            activity.ui.subtitle(container, "Select course");
            Spinner selector = new Spinner(activity);
            selector.setContentDescription("Select course payment schedule");
            selector.setMinimumHeight(activity.ui.dp(48));
            selector.setAdapter(new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_dropdown_item, labels));
            // The initial selection is set before the listener is attached. If the spinner later
            // reports that same position, the rows are just rebuilt for the same id.
            selector.setSelection(selected); container.addView(selector);
            selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onNothingSelected(AdapterView<?> parent) { }
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedEnrollment = Ui.s(options.optJSONObject(position), "id");
                    // scheduleRows clears rowsContainer first, so each selection replaces the
                    // previous course's rows.
                    scheduleRows(rowsContainer, schedules, selectedEnrollment);
                }
            });
        }
        container.addView(rowsContainer);
        scheduleRows(rowsContainer, schedules, selectedEnrollment);
    }

    /**
     * Draws one enrollment's schedule: a heading, an optional charges/paid/balance summary, the
     * next open installment with a full-schedule toggle, and a payment button when a balance
     * remains.
     */
    private void scheduleRows(LinearLayout parent, JSONArray schedules, String enrollmentId) {
        // If no schedule entry matches the id, the empty object stays in place. The heading is
        // then blank, available defaults to true and there are no rows, so the "Payment dates will
        // appear" message shows.
        parent.removeAllViews(); JSONObject schedule = new JSONObject();
        for (int index = 0; index < schedules.length(); index++) {
            JSONObject entry = schedules.optJSONObject(index);
            // The first entry with a matching enrollmentId wins, and later duplicates are ignored.
            if (enrollmentId.equals(Ui.s(entry, "enrollmentId"))) { schedule = entry; break; }
        }
        activity.ui.text(parent, Ui.s(schedule, "course"), 14, true);
        boolean available = schedule.optBoolean("available", true);
        JSONObject account = Ui.object(schedule, "account");
        if (account.length() > 0) {
            LinearLayout summary = activity.ui.row(); parent.addView(summary);
            // The summary has three equal-weight columns, and titleCase turns each key into its
            // label, so "balance" becomes "Balance".
            for (String key : new String[] { "charges", "paid", "balance" }) {
                LinearLayout column = activity.ui.column();
                summary.addView(column, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                activity.ui.subtitle(column, titleCase(key));
                activity.ui.text(column, activity.ui.money(account.optDouble(key)), 14, true)
                        .setTextColor(Ui.NAVY);
            }
            activity.ui.divider(parent);
        }
        JSONArray rows = Ui.array(schedule, "rows");
        // An explicit available=false takes precedence over any rows the entry carries.
        if (!available) {
            activity.ui.subtitle(parent,
                    "The payment schedule is unavailable. Contact the cashier to confirm due dates.");
        } else if (rows.length() == 0) {
            activity.ui.subtitle(parent,
                    "Payment dates will appear after the cashier confirms this course schedule.");
        } else {
            // Rows that still owe money are kept in order, so the first of them is the next
            // payment. With remaining values of 0, 500 and 500, the second and third rows are kept
            // and the compact view shows the second.
            JSONArray visibleRows = new JSONArray();
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null && row.optDouble("remaining") > 0) visibleRows.put(row);
            }
            // When every row is settled the filter leaves nothing, so all rows are used and the
            // compact view shows the first installment.
            if (visibleRows.length() == 0) visibleRows = rows;
            LinearLayout rowList = activity.ui.column(); parent.addView(rowList);
            renderInstallments(rowList, visibleRows, 1);
            // The toggle appears only when the schedule has more than one row. Expanding shows
            // every row, settled ones included, and collapsing returns to the single next row.
            if (rows.length() > 1) {
                // A one-element array lets the click lambda flip the state, because locals
                // captured by a lambda must be effectively final.
                boolean[] expanded = { false };
                JSONArray compactRows = visibleRows;
                // The link is created with an empty action and its listener is replaced next,
                // because the listener must refer to the button to change its text.
                Button toggle = activity.ui.link(parent, "View full schedule", () -> {});
                toggle.setOnClickListener(v -> {
                    expanded[0] = !expanded[0];
                    renderInstallments(rowList, expanded[0] ? rows : compactRows,
                            expanded[0] ? rows.length() : 1);
                    toggle.setText(expanded[0] ? "Show next payment" : "View full schedule");
                });
            }
        }
        // Submit Payment appears only when the account summary exists and shows a positive
        // balance. It carries this enrollment's id into the payment route.
        if (account.length() > 0 && account.optDouble("balance") > 0)
            activity.ui.button(parent, "Submit Payment",
                    () -> activity.navigate("finance-payment:" + enrollmentId));
    }

    /**
     * Clears the list and draws at most limit installments, skipping null rows. Each line shows
     * the due date and scheduled amount on the left, and the remaining amount and a status badge
     * on the right.
     */
    private void renderInstallments(LinearLayout rowList, JSONArray installments, int limit) {
        rowList.removeAllViews();
        for (int index = 0; index < Math.min(installments.length(), limit); index++) {
            JSONObject row = installments.optJSONObject(index);
            if (row == null) continue;
            LinearLayout line = activity.ui.row(); LinearLayout left = activity.ui.column();
            LinearLayout right = activity.ui.column(); rowList.addView(line);
            line.setPadding(0, activity.ui.dp(9), 0, activity.ui.dp(9));
            line.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            line.addView(right); right.setGravity(Gravity.END);
            activity.ui.text(left, date(Ui.s(row, "due_date")), 14, true);
            activity.ui.subtitle(left, "Scheduled " + activity.ui.money(row.optDouble("expected_amount")));
            activity.ui.text(right, activity.ui.money(row.optDouble("remaining")), 14, true);
            String status = Ui.s(row, "status");
            // Status paid maps to Covered in green and overdue to Overdue in red; any other value,
            // including an empty one, shows Upcoming in slate.
            activity.ui.badge(right,
                    status.equals("paid") ? "Covered" : status.equals("overdue") ? "Overdue" : "Upcoming",
                    status.equals("paid") ? "green" : status.equals("overdue") ? "red" : "slate");
            // Dividers go only between drawn rows, never after the last row within the limit.
            if (index + 1 < Math.min(installments.length(), limit)) activity.ui.divider(rowList);
        }
    }

    /**
     * Shows missing-work totals from classroomSummary, then one entry for each enrolled enrollment
     * that has a batch, each linking to its My Work to-do view.
     */
    private void classroomSummary(LinearLayout screen, JSONObject dashboard, JSONArray enrollments) {
        LinearLayout card = activity.ui.section(screen, "My Classwork", "classroom");
        JSONObject summary = Ui.object(dashboard, "classroomSummary");
        // available defaults to true, so the totals are hidden only when the payload explicitly
        // marks them unavailable. The batch list below is drawn either way.
        if (!summary.optBoolean("available", true)) activity.ui.subtitle(card,
                "Classroom totals are temporarily unavailable. Open your course to check classwork.");
        else {
            int assignments = summary.optInt("missedAssignments");
            int quizzes = summary.optInt("missedQuizzes");
            // Assignments and quizzes are added together for the badge. For example, 1 and 2 give
            // "3 missing" and the line "1 assignment · 2 quizzes past due".
            int missing = assignments + quizzes;
            activity.ui.badge(card, missing == 0 ? "No missing work" : missing + " missing",
                    missing == 0 ? "green" : "red");
            if (missing > 0) activity.ui.subtitle(card,
                    assignments + (assignments == 1 ? " assignment · " : " assignments · ")
                    + quizzes + (quizzes == 1 ? " quiz past due" : " quizzes past due"));
            if (summary.optInt("newModuleItems") > 0)
                activity.ui.badge(card, summary.optInt("newModuleItems") + " new learning item(s)", "navy");
        }
        activity.ui.divider(card);
        int shown = 0;
        for (int index = 0; index < enrollments.length(); index++) {
            JSONObject row = enrollments.optJSONObject(index);
            // Enrollments whose status is not exactly "enrolled", or that have no batch_id, are
            // skipped, so an approved application without a batch placement does not count here.
            if (row == null || !Ui.s(row, "status").equals("enrolled")
                    || Ui.s(row, "batch_id").isEmpty()) continue;
            // The post-increment compares the old count, so a divider comes before every entry
            // after the first, and shown ends as the number of entries drawn.
            if (shown++ > 0) activity.ui.divider(card);
            JSONObject batch = Ui.object(row, "batches");
            activity.ui.text(card, Ui.first(Ui.object(row, "courses"), "name", "course_name"), 16, true);
            activity.ui.subtitle(card, Ui.first(batch, "batch_name", "name"));
            activity.ui.button(card, "Open My Work", () -> activity.navigate(
                    StudentClassroomRoute.destination(Ui.s(row, "batch_id"), "my-work", "todo")));
        }
        // If nothing was drawn, the placement message stands in for the list.
        if (shown == 0) activity.ui.subtitle(card,
                "Your classroom will appear after registrar finalization and batch placement.");
    }

    /**
     * Shows the first two payment submissions in payload order, each with amount, status badge,
     * courses, date and reference, plus a link to that submission's detail page.
     */
    private void transactions(LinearLayout screen, JSONObject transactions) {
        LinearLayout card = activity.ui.section(screen, "Recent Payment Updates", "wallet");
        activity.ui.link(card, "View All", () -> activity.navigate("payment-submissions"));
        // An explicit available=false shows an outage notice and skips the list, but the View All
        // link stays.
        if (!transactions.optBoolean("available", true)) {
            activity.ui.subtitle(card,
                    "Payment review status is temporarily unavailable. Open Finance to check your records.");
            return;
        }
        JSONArray items = Ui.array(transactions, "items");
        if (items.length() == 0) {
            activity.ui.subtitle(card,
                    "No payment submissions yet. Your submitted payments and review results will appear here.");
        }
        // At most two items are drawn; a null entry is skipped but still uses one of the two
        // slots.
        for (int index = 0; index < Math.min(items.length(), 2); index++) {
            JSONObject payment = items.optJSONObject(index); if (payment == null) continue;
            if (index > 0) activity.ui.divider(card); LinearLayout top = activity.ui.row();
            card.addView(top); LinearLayout amount = activity.ui.column();
            top.addView(amount, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            activity.ui.text(amount, activity.ui.money(payment.optDouble("amount")), 17, true)
                    .setTextColor(Ui.NAVY);
            String state = Ui.s(payment, "status");
            // Badge colour follows this precedence: a voided flag or a denied status is red,
            // accepted is green, visit_cashier is slate, and any other status is amber. A voided
            // payment with status accepted therefore shows red.
            String variant = payment.optBoolean("voided") || state.equals("denied") ? "red"
                    : state.equals("accepted") ? "green"
                    : state.equals("visit_cashier") ? "slate" : "amber";
            activity.ui.badge(top, Ui.s(payment, "statusLabel"), variant);
            JSONArray courses = Ui.array(payment, "courses"); List<String> courseNames = new ArrayList<>();
            // Course names are joined with " + ", so two courses give "A + B"; an empty list
            // leaves a blank line.
            for (int i = 0; i < courses.length(); i++)
                courseNames.add(courses.optString(i));
            activity.ui.text(card, String.join(" + ", courseNames), 14, true);
            activity.ui.subtitle(card, date(Ui.s(payment, "payment_date"))
                    + " · Reference: " + Ui.s(payment, "reference_no"));
            if (!Ui.s(payment, "review_note").isEmpty())
                activity.ui.text(card, Ui.s(payment, "review_note"), 14, false);
            // A reupload_required submission gets a re-upload label, and both labels open the same
            // payment route for this id.
            activity.ui.link(card, state.equals("reupload_required") ? "Re-upload Payment Proof"
                    : "View Details", () -> activity.navigate("payment:" + Ui.s(payment, "id")));
        }
    }

    /**
     * Shows the first school activity post with an optional image, category, title, location and
     * date. When more posts exist, a link opens an external page through a view intent.
     */
    private void activities(LinearLayout screen, JSONObject activities) {
        LinearLayout card = activity.ui.section(screen, "School Activities", "school");
        JSONArray items = Ui.array(activities, "items");
        if (!activities.optBoolean("available", true)) {
            activity.ui.subtitle(card, "School activities are temporarily unavailable.");
            return;
        }
        if (items.length() == 0) activity.ui.subtitle(card, "No school activities posted yet.");
        // Math.min(..., 1) limits the card to the first post.
        for (int index = 0; index < Math.min(items.length(), 1); index++) {
            JSONObject post = items.optJSONObject(index); if (post == null) continue;
            if (index > 0) activity.ui.divider(card);
            // The image view is added only for a non-empty imageUrl, and it is loaded through the
            // public image loader instead of loadImage.
            String image = Ui.s(post, "imageUrl"); if (!image.isEmpty()) {
                ImageView picture = new ImageView(activity);
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                picture.setContentDescription(Ui.s(post, "title"));
                picture.setBackground(activity.ui.background(0xFFF1F5F9, 8, false));
                picture.setClipToOutline(true); card.addView(picture,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.ui.dp(170)));
                activity.loadPublicImage(image, picture);
            }
            activity.ui.subtitle(card, Ui.s(post, "category").toUpperCase(Locale.ROOT));
            activity.ui.text(card, Ui.s(post, "title"), 16, true);
            activity.ui.subtitle(card, Ui.s(post, "location"));
            String date = Ui.s(post, "created_at");
            // created_at is cut to its first ten characters, the ISO date part, before formatting.
            // Shorter values pass through whole, and date returns them unchanged if they do not
            // parse.
            activity.ui.subtitle(card, date(date.length() >= 10 ? date.substring(0, 10) : date));
        }
        // If no app can handle the view intent, startActivity throws ActivityNotFoundException,
        // and an alert tells the student to open the page in a browser.
        if (items.length() > 1) activity.ui.link(card, "More School Activities", () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://school.example/gallery")));
            } catch (ActivityNotFoundException missing) { activity.alert(
                    "School website unavailable", "Open school.example/gallery in your browser."); }
        });
    }

    /**
     * Formats an ISO yyyy-MM-dd string as abbreviated month, day and year in the en-PH locale. Any
     * value that LocalDate.parse rejects, including an empty string or a full timestamp, is
     * returned as given.
     */
    private static String date(String value) {
        try {
            return LocalDate.parse(value).format(DateTimeFormatter.ofPattern(
                    "MMM d, yyyy", Locale.forLanguageTag("en-PH")));
        } catch (Exception parseError) { return value; }
    }

    /**
     * Upper-cases only the first character and turns underscores into spaces, so "visit_cashier"
     * becomes "Visit cashier". An empty string stays empty.
     */
    private static String titleCase(String value) {
        return value.isEmpty() ? "" : value.substring(0, 1).toUpperCase(Locale.ROOT)
                + value.substring(1).replace('_', ' ');
    }

    /**
     * Encodes content as a 400 by 400 QR matrix and paints dark modules in the app's navy on
     * white, row by row as in barcode. Encoding exceptions return null.
     */
    private Bitmap qr(String content) {
        try {
            int size = 400;
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++)
                pixels[y * size + x] = matrix.get(x, y) ? Ui.NAVY : Color.WHITE;
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Exception error) { return null; }
    }

    /**
     * Lists the student's enrollments through courseCards, then each school course with its
     * duration, fee and an enroll button that opens the enrollment flow for that course.
     */
    private void courses() {
        activity.load("Courses & schedule", "/student/courses", data -> {
            LinearLayout screen = activity.screen("Courses & schedule");
            activity.ui.text(screen, "My enrollments", 24, true);
            JSONArray enrollments = Ui.array(data, "enrollments");
            courseCards(screen, enrollments);
            JSONArray courses = Ui.array(data, "courses");
            if (courses.length() > 0) activity.ui.text(screen, "School courses", 21, true);
            for (int index = 0; index < courses.length(); index++) {
                JSONObject course = courses.optJSONObject(index); if (course == null) continue;
                LinearLayout card = activity.ui.card(screen);
                activity.ui.text(card, Ui.first(course, "name", "course_name"), 17, true);
                // A missing duration_months falls back to a dash, which still gets the " months"
                // suffix.
                activity.ui.kv(card, "Duration", course.optString("duration_months", "—") + " months");
                activity.ui.kv(card, "Course fee", activity.ui.money(course.optDouble("total_fee", 0)));
                activity.ui.secondary(card, "Enroll in this course",
                        () -> new StudentEnrollmentScreens(activity).show(course));
            }
            activity.ui.secondary(screen, "View my grades", () -> activity.navigate("grades"));
        });
    }

    /**
     * Lists classrooms with the same card builder used for enrollments, so courseCards reads
     * courses, batches, status and batch_id from each classroom entry.
     */
    private void classrooms() {
        activity.load("My Classrooms", "/student/classrooms", data -> {
            LinearLayout screen = activity.screen("My Classrooms");
            JSONArray classrooms = Ui.array(data, "classrooms");
            activity.ui.link(screen, "View Grades", () -> activity.navigate("grades"));
            if (classrooms.length() == 0) activity.ui.subtitle(activity.ui.section(
                    screen, "My Classroom", "classroom"), "Your classroom will appear after registrar finalization and batch placement.");
            else courseCards(screen, classrooms);
        });
    }

    /**
     * Draws one card per enrollment with the course name, status badge, batch, schedule and dates,
     * plus the actions its status allows. An empty array yields a single "no records" card.
     */
    private void courseCards(LinearLayout screen, JSONArray enrollments) {
        if (enrollments.length() == 0) { activity.ui.text(activity.ui.card(screen), "No enrollment records yet.", 15, false); return; }
        for (int index = 0; index < enrollments.length(); index++) {
            JSONObject row = enrollments.optJSONObject(index); if (row == null) continue;
            JSONObject course = Ui.object(row, "courses"), batch = Ui.object(row, "batches");
            LinearLayout card = activity.ui.card(screen);
            activity.ui.text(card, Ui.first(course, "name", "course_name"), 18, true);
            String status = Ui.s(row, "status");
            // matches tests the whole string, so only exactly approved or enrolled are green;
            // missing_requirements is amber, rejected is red and anything else is slate.
            activity.ui.badge(card, statusLabel(status), status.matches("approved|enrolled") ? "green"
                    : status.equals("missing_requirements") ? "amber" : status.equals("rejected") ? "red" : "slate");
            activity.ui.kv(card, "Batch", Ui.first(batch, "batch_name", "name"));
            activity.ui.kv(card, "Schedule", Ui.first(batch, "schedule", "schedule_description", "training_schedule"));
            String start = Ui.s(batch, "start_date"), end = Ui.s(batch, "end_date");
            // The date line appears only when there is a start date, and an end date adds " to "
            // followed by the end.
            if (!start.isEmpty()) activity.ui.text(card, start + (end.isEmpty() ? "" : " to " + end), 14, false);
            String batchId = Ui.first(row, "batch_id");
            // The classroom links need both an enrolled status and a batch id. An approved
            // enrollment gets a waiting message instead, and any other status gets neither.
            if (!batchId.isEmpty() && status.equals("enrolled")) {
                activity.ui.secondary(card, "Open Classroom", () -> activity.navigate("student-classroom:" + batchId));
                activity.ui.link(card, "My Work · To do & Missing", () -> activity.navigate(
                        StudentClassroomRoute.destination(batchId, "my-work", "todo")));
            } else if (status.equals("approved")) activity.ui.subtitle(card,
                    "Your application is approved. The registrar will contact you for batch placement and final enrollment.");
            // These checks do not depend on the branch above, so a missing-requirements card also
            // shows the reason and an upload link.
            if (status.equals("missing_requirements")) {
                activity.ui.subtitle(card, Ui.s(row, "missing_requirements_reason"));
                activity.ui.link(card, "Upload Requirements", () -> activity.navigate("requirements"));
            }
            if (status.equals("rejected") && !Ui.s(row, "rejection_reason").isEmpty())
                activity.ui.subtitle(card, Ui.s(row, "rejection_reason"));
        }
    }

    /**
     * Shows the cached profile with a photo, a photo-change action and a generated form. Saving
     * sends the form values and then redraws the screen from the server.
     */
    private void profile() {
        activity.loadCached("My profile", "/student/profile", data -> {
            LinearLayout screen = activity.screen("My profile");
            activity.ui.text(screen, "Personal information", 24, true);
            activity.ui.text(screen, "Profile completion · " + data.optInt("profileCompletion", 0) + "%", 14, false);
            LinearLayout card = activity.ui.card(screen);
            ImageView photo = new ImageView(activity);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setContentDescription("Your profile photo");
            card.addView(photo, new LinearLayout.LayoutParams(activity.ui.dp(100), activity.ui.dp(100)));
            if (!Ui.s(data, "photoUrl").isEmpty()) activity.loadImage(Ui.s(data, "photoUrl"), photo);
            // The photo upload sends an empty JSON body plus the file under the field name "file".
            // The in-flight flag is cleared on both outcomes.
            activity.ui.secondary(card, "Change profile photo", () -> activity.capturePhoto(file -> {
                activity.setSubmissionInFlight(true);
                activity.api.upload("/student/profile/photo", new JSONObject(), "file", file,
                        new ApiClient.Callback() {
                            public void success(JSONObject ignored) {
                                activity.setSubmissionInFlight(false);
                                // After saving, the photo view loads from the photo endpoint path
                                // itself instead of the earlier photoUrl.
                                activity.loadImage("/student/profile/photo", photo);
                                activity.alert("Photo saved", "Your profile photo has been updated.");
                            }

                            public void failure(ApiClient.ApiException error) {
                                activity.setSubmissionInFlight(false);
                                activity.alert("Photo not saved", error.getMessage());
                            }
                        });
            }));
            JSONArray fields = Ui.array(data, "fields");
            // The false argument is in the same position where the TESDA screen passes its locked
            // state.
            NativeForm form = new NativeForm(activity, screen, fields,
                    Ui.object(data, "profile"), false);
            // The button starts with an empty action and gets its listener next, because the
            // listener must disable and relabel the button itself.
            Button submit = activity.ui.button(screen, "Save profile", () -> {});
            submit.setOnClickListener(view -> {
                try {
                    // Form values are read before anything is disabled. If form.values() throws,
                    // the alert shows its message and the button stays usable.
                    JSONObject body = new JSONObject().put("profile", form.values());
                    submit.setEnabled(false); submit.setText("Saving…");
                    activity.setSubmissionInFlight(true);
                    activity.api.patch("/student/profile", body, new ApiClient.Callback() {
                        // On success the dirty flag is cleared before profile() rebuilds the
                        // screen, so this button is not re-enabled. On failure it is re-enabled
                        // and relabelled.
                        public void success(JSONObject ignored) { activity.setSubmissionInFlight(false); activity.setDirty(false); profile(); activity.alert("Profile saved", "Your personal information has been updated."); }
                        public void failure(ApiClient.ApiException error) { activity.setSubmissionInFlight(false); submit.setEnabled(true); submit.setText("Save profile"); activity.alert("Unable to save", error.getMessage()); }
                    });
                } catch (Exception error) { activity.alert("Review your profile", error.getMessage()); }
            });
        });
    }

    /**
     * Shorthand for the full requirements list, including the TESDA section, with no request
     * filter.
     */
    private void requirements() { requirements(false); }

    /**
     * Defaults to no request id, so every requirement item is listed.
     */
    private void requirements(boolean tesdaOnly) { requirements(tesdaOnly, ""); }

    /**
     * Draws registrar document requests and, below them, one TESDA registration card for each
     * active enrollment. tesdaOnly skips the document list. A non-empty requestId shows only that
     * request and a link back to the full list, then stops before the TESDA section.
     */
    private void requirements(boolean tesdaOnly, String requestId) {
        String title = tesdaOnly ? "TESDA Registration" : "Registrar requirements";
        Consumer<JSONObject> show = data -> {
            LinearLayout screen = activity.screen(title);
            if (!tesdaOnly) {
                activity.ui.text(screen, "My requirements", 24, true);
                JSONArray requirementRows = Ui.array(data, "items"); boolean matched = false;
                if (requirementRows.length() == 0) activity.ui.text(activity.ui.card(screen), "No document upload requests from the registrar.", 15, false);
                for (int index = 0; index < requirementRows.length(); index++) {
                    JSONObject item = requirementRows.optJSONObject(index); if (item == null) continue;
                    // With a request id, each item whose id differs is skipped, and matched
                    // records whether the requested one was found.
                    if (!requestId.isEmpty() && !requestId.equals(Ui.s(item, "id"))) continue;
                    matched = true;
                    LinearLayout card = activity.ui.card(screen); activity.ui.text(card, Ui.first(item, "label", "document_name", "type"), 18, true);
                    String status = Ui.s(item, "status"); activity.ui.kv(card, "Status", Ui.label(status));
                    for (String key : new String[] { "request_note", "review_note" }) if (!Ui.s(item, key).isEmpty()) activity.ui.text(card, Ui.s(item, key), 14, false);
                    // In "both" mode the card adds a physical-copy notice and still allows an
                    // upload. "physical" and "physical_only" show only a notice. Any other mode
                    // offers an upload unless the status is accepted or approved.
                    String mode = Ui.s(item, "submission_mode"); boolean needsPhysical = mode.equals("both");
                    if (needsPhysical) activity.ui.text(card, Ui.s(item, "physical_received_at").isEmpty() ? "A physical copy must also be submitted to the registrar." : "Physical copy received by the registrar.", 14, true);
                    if (mode.equals("physical") || mode.equals("physical_only")) activity.ui.text(card, Ui.s(item, "physical_received_at").isEmpty() ? "Bring the physical document to the registrar." : "Physical copy received by the registrar.", 14, true);
                    else if (!status.equals("accepted") && !status.equals("approved"))
                        activity.ui.button(card, "Submit document", () -> activity.pickReceipt(file -> uploadRequirement(item, file)));
                }
                if (!requestId.isEmpty()) {
                    // A deep link to a request that is no longer in the list shows a notice
                    // instead of an empty screen.
                    if (!matched) activity.ui.subtitle(activity.ui.card(screen), "This requirement is no longer available for your account. Check your current registrar requests below.");
                    activity.ui.link(screen, "View all requirements", () -> activity.navigate("requirements")); return;
                }
            }
            // The TESDA section reads the tesda items and the enrollments from the same response
            // as the document list.
            JSONArray tesdaRows = Ui.array(Ui.object(data, "tesda"), "items"); JSONArray enrollments = Ui.array(data, "enrollments");
            if (enrollments.length() > 0) activity.ui.text(screen, "TESDA registration", 21, true);
            else if (tesdaOnly) activity.ui.subtitle(activity.ui.card(screen), "Your learner registration form will appear after you submit an enrollment application.");
            for (int index = 0; index < enrollments.length(); index++) {
                JSONObject enrollment = enrollments.optJSONObject(index); if (enrollment == null) continue;
                String id = Ui.s(enrollment, "id"); String tesdaStatus = "Not started";
                // Cancelled and rejected enrollments get no registration card.
                if (Ui.s(enrollment, "status").matches("cancelled|rejected")) continue;
                // The loop does not stop at a match, so when several rows share an enrollment id
                // the last one sets the status. With no match the status stays Not started.
                for (int tesdaIndex = 0; tesdaIndex < tesdaRows.length(); tesdaIndex++) {
                    JSONObject row = tesdaRows.optJSONObject(tesdaIndex);
                    if (row != null && id.equals(Ui.s(row, "enrollment_id"))) tesdaStatus = Ui.label(Ui.s(row, "status"));
                }
                LinearLayout card = activity.ui.card(screen); activity.ui.text(card, Ui.first(Ui.object(enrollment, "courses"), "name", "course_name"), 16, true);
                // The button label depends on whether the status reads Not started; both labels
                // open the TESDA form for this enrollment id.
                activity.ui.kv(card, "Status", tesdaStatus); activity.ui.secondary(card, tesdaStatus.equals("Not started") ? "Complete registration form" : "Open registration form", () -> tesda(id));
            }
        };
        // A deep link to a single request loads fresh data, while the general list may use the
        // cached copy.
        if (requestId.isEmpty()) activity.loadCached(title, "/student/requirements", show);
        else activity.load(title, "/student/requirements", show);
    }

    /**
     * Uploads a file for one registrar request and sends the request's revision as a text field, 1
     * when absent. It then redraws whichever requirements view the student is on.
     */
    private void uploadRequirement(JSONObject request, Attachment file) {
        String requirementId = Ui.s(request, "id");
        activity.setSubmissionInFlight(true); activity.api.upload("/student/requirements/" + requirementId + "/upload",
                Ui.json("revision", String.valueOf(request.optInt("revision", 1))), "file", file, new ApiClient.Callback() {
            public void success(JSONObject ignored) {
                activity.setSubmissionInFlight(false); activity.setDirty(false);
                // If the student is still on this request's own route, that filtered view is
                // redrawn; otherwise the full list is.
                if (activity.isCurrentRoute("requirement:" + requirementId)) requirements(false, requirementId); else requirements();
                activity.alert("Document submitted", "The registrar will review your document and notify you of any update.");
            }

            public void failure(ApiClient.ApiException error) { activity.setSubmissionInFlight(false); activity.alert("Upload not confirmed", error.getMessage()); }
        });
    }

    /**
     * Loads and shows the TESDA registration form for one enrollment. The form is editable, with
     * draft and submit actions, unless it is already submitted or accepted.
     */
    private void tesda(String enrollmentId) {
        activity.load("TESDA registration", "/student/tesda?enrollmentId=" + enrollmentId, data -> {
            LinearLayout screen = activity.screen("TESDA registration");
            JSONObject form = Ui.object(data, "form"); String state = Ui.s(form, "status");
            boolean locked = state.equals("submitted") || state.equals("accepted");
            // Values are layered in order: the server prefill, then the saved draft over it, then,
            // for a locked form, the submitted snapshot over both, so a locked form shows what was
            // sent.
            JSONObject values = new JSONObject(); merge(values, Ui.object(data, "prefill"));
            merge(values, Ui.object(form, "draft_data"));
            if (locked) merge(values, Ui.object(Ui.object(Ui.object(data, "submission"), "snapshot"), "data"));
            String expectedCourseId = Ui.s(Ui.object(data, "selected"), "course_id");
            // The form's revision, 0 when absent, and the expected course id are captured here and
            // sent back with each save.
            int revision = form.optInt("revision", 0);
            activity.ui.text(screen, "Learner registration form", 23, true);
            if (!Ui.s(form, "review_note").isEmpty()) activity.ui.text(activity.ui.card(screen), Ui.s(form, "review_note"), 15, true);
            activity.ui.text(screen, Ui.s(data, "privacyNotice"), 14, false);
            NativeForm fields = new NativeForm(activity, screen, Ui.array(data, "fields"), values, locked);
            if (locked) activity.ui.text(screen, "Submitted to the registrar. Request reopening if you need to correct this form.", 15, true);
            else {
                activity.ui.secondary(screen, "Save draft", () -> saveTesda(enrollmentId, expectedCourseId, revision, fields, false));
                // Submitting asks for confirmation first. Only the Submit button calls saveTesda
                // with submit set to true, and Review form just closes the dialog.
                activity.ui.button(screen, "Submit and lock form", () -> new AlertDialog.Builder(activity)
                        .setTitle("Submit registration?")
                        .setMessage("The registrar will receive this form. You cannot edit it until it is reopened.")
                        .setNegativeButton("Review form", null)
                        .setPositiveButton("Submit", (dialog, which) -> saveTesda(enrollmentId, expectedCourseId, revision, fields, true)).show());
            }
        });
    }

    /**
     * Sends the form values with the enrollment id, revision and submit flag by PUT;
     * expectedCourseId is added only when known. On success the TESDA screen reloads for the same
     * enrollment.
     */
    private void saveTesda(String enrollmentId, String expectedCourseId, int revision,
                           NativeForm fields, boolean submit) {
        try {
            // fields.values(submit) runs while the body is being built. If it or put throws, the
            // catch shows the message, and no request is sent and no flag is set.
            JSONObject body = new JSONObject().put("enrollmentId", enrollmentId)
                    .put("revision", revision).put("data", fields.values(submit))
                    .put("submit", submit);
            if (!expectedCourseId.isEmpty()) body.put("expectedCourseId", expectedCourseId);
            activity.setSubmissionInFlight(true);
            activity.api.put("/student/tesda", body, new ApiClient.Callback() {
                public void success(JSONObject ignored) {
                    activity.setSubmissionInFlight(false); activity.setDirty(false); tesda(enrollmentId);
                    activity.alert(submit ? "Registration submitted" : "Draft saved",
                            submit ? "The registrar can now review and print your form."
                                    : "You can continue completing this form later.");
                }
                public void failure(ApiClient.ApiException error) { activity.setSubmissionInFlight(false); activity.alert("Unable to save", error.getMessage()); }
            });
        } catch (Exception error) { activity.alert("Review your information", error.getMessage()); }
    }

    /**
     * Loads one batch's classroom data and passes both the parsed route and the response to
     * StudentClassroomViews to draw.
     */
    private void classroom(StudentClassroomRoute target) {
        activity.load("Classroom", "/student/classrooms/" + target.batchId,
                data -> StudentClassroomViews.show(activity, target, data));
    }

    /**
     * Lists graded coursework per course: a heading with the course and batch names, then one card
     * per item with its status and score.
     */
    private void grades() {
        activity.load("My grades", "/student/grades", data -> {
            LinearLayout screen = activity.screen("My grades");
            JSONArray courses = Ui.array(data, "courses");
            if (courses.length() == 0) activity.ui.text(activity.ui.card(screen), "No graded coursework yet.", 16, false);
            for (int courseIndex = 0; courseIndex < courses.length(); courseIndex++) {
                JSONObject course = courses.optJSONObject(courseIndex); if (course == null) continue;
                activity.ui.text(screen, Ui.s(course, "course"), 22, true);
                activity.ui.text(screen, Ui.s(course, "batch"), 14, false);
                JSONArray items = Ui.array(course, "items");
                for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                    JSONObject item = items.optJSONObject(itemIndex); if (item == null) continue;
                    LinearLayout card = activity.ui.card(screen);
                    activity.ui.text(card, Ui.s(item, "title"), 17, true);
                    activity.ui.kv(card, "Status", Ui.label(Ui.s(item, "status")));
                    // A null or missing score reads Not graded. Otherwise the card shows "score /
                    // maximum", with a dash when maximum is missing; for example, 18 and 20 give
                    // "18 / 20".
                    activity.ui.kv(card, "Score", item.isNull("score") ? "Not graded"
                            : item.optString("score") + " / " + item.optString("maximum", "—"));
                }
            }
        });
    }

    /**
     * Copies each top-level key of source into target and overwrites existing keys. Nested objects
     * are not merged, so a nested object in source replaces the one in target whole. A put that
     * throws, such as for a non-finite number, leaves that key as it was.
     */
    private static void merge(JSONObject target, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try { target.put(key, source.opt(key)); } catch (Exception ignored) { }
        }
    }

    /**
     * Gives three multi-word statuses a capital on each word. Any other status goes through
     * titleCase, which capitalises only the first letter, so "pending_approval" reads "Pending
     * Approval" here where titleCase alone would give "Pending approval".
     */
    private static String statusLabel(String status) {
        switch (status) {
            case "pending_approval": return "Pending Approval";
            case "under_review": return "Under Review";
            case "missing_requirements": return "Missing Requirements";
            default: return titleCase(status);
        }
    }
}
