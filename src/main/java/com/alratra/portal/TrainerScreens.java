/*
 * Builds the trainer screens of the portal: a batch list or dashboard, a per-batch attendance
 * editor, a per-batch exam clearance view, and a hand-off to the classroom view. Each screen
 * fetches its JSON through activity.load and rebuilds its views inside the callback. Attendance
 * edits live in the drafts map, are compared against the server statuses in saved, and are written
 * back with one PATCH of all pending changes. Search text, selected day, clearance tab and page
 * numbers are kept in fields, so they survive a reload of the same TrainerScreens instance, and
 * attendance state is also handed to the saved-state registry.
 */
package com.alratra.portal;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all screen state for one trainer session. The methods read and write these fields from
 * click and text callbacks, so a re-render always starts from their current values.
 */
final class TrainerScreens {
    private final MainActivity activity;
    /**
     * Pending attendance marks, keyed "enrollmentId:dayId" with a status as the value. An entry is
     * removed when the trainer picks the status the server already holds, so the map holds only
     * real changes and its size is the unsaved count.
     */
    private final Map<String, String> drafts = new LinkedHashMap<>();
    /**
     * Server statuses under the same "enrollmentId:dayId" keys, rebuilt from attendanceRecords on
     * every attendance render; a key with no entry is treated as "unmarked".
     */
    private final Map<String, String> saved = new LinkedHashMap<>();
    /**
     * Id of the training day being marked; empty means renderAttendance chooses a day by date.
     */
    private String selectedDay = "";
    private String search = "";
    private int pageIndex;
    private boolean saving;
    /**
     * Set on the first attendance call, so restored state is consumed and the state provider
     * registered once per instance; later calls, including the reload after a save, skip that
     * block.
     */
    private boolean restored;
    /**
     * Clearance tab, search and page are kept between clearance loads, so returning to the screen
     * shows the same exam and filter.
     */
    private String clearanceExam = "final";
    private String clearanceQuery = "";
    private int clearancePage;

    TrainerScreens(MainActivity activity) { this.activity = activity; }

    /**
     * Routes by prefix, and the substring offsets are the prefix lengths: "attendance:" is 11
     * characters, "clearance:" and "classroom:" are 10, so "attendance:42" yields batch id "42".
     * Any other route shows the batch list, and only the exact route "home" shows it as the
     * dashboard.
     */
    void open(String route) {
        if (route.startsWith("attendance:")) attendance(route.substring(11));
        else if (route.startsWith("clearance:")) clearance(route.substring(10));
        else if (route.startsWith("classroom:")) classroom(route.substring(10));
        else batches(route.equals("home"));
    }

    /**
     * Shows the trainer's batches with three totals, one card per batch, and buttons that navigate
     * to the attendance, classroom and clearance routes for that batch's id. The dashboard flag
     * changes only the titles, the welcome line and where the hint appears.
     */
    private void batches(boolean dashboard) {
        activity.load(dashboard ? "Teacher Dashboard" : "My Batches", "/trainer/batches", payload -> {
            LinearLayout body = activity.screen(dashboard ? "Teacher Dashboard" : "My Batches");
            activity.ui.text(body, dashboard ? "Teacher Dashboard" : "My Batches", 24, true);
            activity.ui.subtitle(body, dashboard ? "Welcome, " + activity.sessions.fullName() : "Open a classroom or manage training records.");
            JSONArray batches = Ui.array(payload, "batches");
            int learners = 0;
            int active = 0;
            // First pass only totals. learners sums each batch's count, and active counts statuses
            // that match "open" or "ongoing" as whole strings, because String.matches needs a full
            // match: statuses open, closed, ongoing give 2 active.
            for (int index = 0; index < batches.length(); index++) {
                JSONObject batch = batches.optJSONObject(index);
                if (batch == null) continue;
                learners += batch.optInt("learners", 0);
                if (Ui.s(batch, "status").matches("open|ongoing")) active++;
            }
            LinearLayout metrics = activity.ui.row();
            body.addView(metrics);
            activity.ui.space(body, 8);
            metric(metrics, "Assigned batches", batches.length(), Ui.INK, false);
            metric(metrics, "Active learners", learners, Ui.INK, false);
            metric(metrics, "Active classrooms", active, Ui.INK, true);
            activity.ui.text(body, "My Batches", 18, true);
            if (dashboard) activity.ui.subtitle(body, "Open a classroom or manage training records.");
            if (batches.length() == 0) {
                LinearLayout empty = activity.ui.section(body, "No batches assigned yet", "book");
                activity.ui.subtitle(empty, "Your classrooms appear here when the registrar assigns a batch.");
            }
            // Second pass draws the cards; entries that are not JSON objects are skipped here as
            // in the totals pass, though batches.length() above still counts them.
            for (int index = 0; index < batches.length(); index++) {
                JSONObject batch = batches.optJSONObject(index);
                if (batch == null) continue;
                LinearLayout card = activity.ui.section(body, Ui.first(batch, "batch_name", "name"), "book");
                JSONObject course = Ui.object(batch, "courses");
                activity.ui.subtitle(card, courseLabel(course));
                activity.ui.badge(card, title(Ui.s(batch, "status")), Ui.s(batch, "status").matches("open|ongoing") ? "navy" : "slate");
                activity.ui.space(card, 8);
                // Falls back from training_schedule to schedule, and shows a placeholder when both
                // are empty.
                iconText(card, "calendar", Ui.first(batch, "training_schedule", "schedule").isEmpty() ? "Schedule pending" : Ui.first(batch, "training_schedule", "schedule"));
                iconText(card, "users", batch.optInt("learners", 0) + " active learners");
                activity.ui.subtitle(card, batch.optInt("training_day_count", 0) > 0 ? batch.optInt("training_day_count") + " training days" : "Attendance setup pending");
                activity.ui.divider(card);
                // Captured once per card so each button's lambda navigates to its own batch.
                String batchId = Ui.s(batch, "id");
                LinearLayout actions = activity.ui.row();
                card.addView(actions);
                Button attendance = activity.ui.button(actions, "Attendance", () -> activity.navigate("attendance:" + batchId));
                equal(attendance, false);
                Button classroom = activity.ui.secondary(actions, "Classroom", () -> activity.navigate("classroom:" + batchId));
                equal(classroom, true);
                activity.ui.link(card, "Exam Clearance", () -> activity.navigate("clearance:" + batchId));
            }
        });
    }

    private void attendance(String batchId) {
        // The block runs once per instance, so a reload after saving keeps the drafts already in
        // memory instead of reading the bundle again.
        if (!restored) {
            restored = true;
            // Unsaved marks, day, search and page survive process death per user, session and batch.
            String key = "trainer-attendance:" + activity.sessions.userId() + ":" + activity.sessions.session().optString("appSessionId") + ":" + batchId;
            // The registry hands a restored bundle back once and then returns null, so a later
            // call with the same key starts with no restored state.
            Bundle state = activity.getSavedStateRegistry().consumeRestoredStateForKey(key);
            if (state != null) {
                selectedDay = state.getString("day", "");
                search = state.getString("search", "");
                pageIndex = state.getInt("page", 0);
                try {
                    JSONObject copy = new JSONObject(state.getString("drafts", "{}"));
                    Iterator<String> draftKeys = copy.keys();
                    while (draftKeys.hasNext()) {
                        String draftKey = draftKeys.next();
                        drafts.put(draftKey, copy.optString(draftKey));
                    }
                } catch (Exception ignored) {}
            }
            // Unregistering first lets the register call below succeed if a provider under this
            // key already exists, since the registry rejects a second provider for the same key.
            activity.getSavedStateRegistry().unregisterSavedStateProvider(key);
            activity.getSavedStateRegistry().registerSavedStateProvider(key, () -> {
                // When another route is showing, an empty bundle is saved, so a restore then falls
                // back to the defaults read above: no day, no search, page 0 and no drafts.
                if (!activity.isCurrentRoute("attendance:" + batchId)) return new Bundle();
                Bundle output = new Bundle();
                output.putString("day", selectedDay);
                output.putString("search", search);
                output.putInt("page", pageIndex);
                output.putString("drafts", new JSONObject(drafts).toString());
                return output;
            });
        }
        activity.load("Attendance", "/trainer/batches/" + batchId + "/attendance", payload -> renderAttendance(batchId, payload));
    }

    /**
     * Builds the attendance screen from one payload: header, day picker, learner search, save
     * button, and a roster box that renderRoster refills whenever the day, search text or page
     * changes. The save handler sends drafts and, after success, calls attendance again to reload
     * from the server.
     */
    private void renderAttendance(String batchId, JSONObject payload) {
        LinearLayout body = activity.screen("Attendance");
        // Restored drafts mark the screen dirty before anything else is drawn.
        activity.setDirty(!drafts.isEmpty());
        JSONObject batch = Ui.object(payload, "batch");
        batchHeader(body, batch, batchId, true);
        JSONArray days = Ui.array(payload, "attendanceDays");
        JSONArray roster = Ui.array(payload, "roster");
        JSONArray records = Ui.array(payload, "attendanceRecords");
        // Without days there is no day id for the draft keys, so the screen stops here, before
        // saved is rebuilt.
        if (payload.optBoolean("missingSchema") || days.length() == 0) {
            LinearLayout pending = activity.ui.card(body);
            activity.ui.text(pending, "The attendance calendar is unavailable. Ask the school administrator to check this batch.", 15, false);
            return;
        }
        // saved is rebuilt from this payload only, so a record that is no longer returned reads as
        // "unmarked".
        saved.clear();
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            if (record == null) continue;
            saved.put(Ui.s(record, "enrollment_id") + ":" + Ui.s(record, "attendance_day_id"), Ui.s(record, "status"));
        }
        String[] dayLabels = new String[days.length()];
        int best = 0;
        // Today's date is taken in the Asia/Manila zone as an ISO string, so the string compareTo
        // below orders days by date.
        String today = LocalDate.now(ZoneId.of("Asia/Manila")).toString();
        for (int index = 0; index < days.length(); index++) {
            JSONObject day = days.optJSONObject(index);
            if (day == null) continue;
            dayLabels[index] = "Day " + day.optInt("day_number", index + 1) + " · " + dateLabel(Ui.first(day, "session_date", "date"));
            // A remembered day wins when its id is found. With no remembered day, best becomes the
            // last day whose session_date is on or before today: with days dated before, on and
            // after today, best ends at index 1. A remembered id that is not found leaves best at
            // 0.
            if (!selectedDay.isEmpty() && selectedDay.equals(Ui.s(day, "id")) || selectedDay.isEmpty() && Ui.s(day, "session_date").compareTo(today) <= 0 && !Ui.s(day, "session_date").isEmpty()) best = index;
        }
        // Rewriting selectedDay from best turns an empty or stale id into a real one before any
        // draft key is built from it.
        selectedDay = Ui.s(days.optJSONObject(best), "id");
        LinearLayout attendanceSection = activity.ui.section(body, "Attendance", "clipboard");
        LinearLayout calendarRow = activity.ui.row();
        attendanceSection.addView(calendarRow);
        TextView calendarLabel = activity.ui.text(calendarRow, "Training Day / Date", 13, true);
        calendarLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageView searchToggle = activity.ui.icon(search.isEmpty() ? "search" : "close", 20, Ui.MUTED);
        searchToggle.setContentDescription(search.isEmpty() ? "Search learners" : "Close learner search");
        searchToggle.setFocusable(true);
        searchToggle.setBackground(activity.ui.background(Color.WHITE, 8, true));
        searchToggle.setPadding(activity.ui.dp(11), activity.ui.dp(11), activity.ui.dp(11), activity.ui.dp(11));
        calendarRow.addView(searchToggle, new LinearLayout.LayoutParams(activity.ui.dp(44), activity.ui.dp(44)));
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, dayLabels));
        spinner.setSelection(best);
        spinner.setMinimumHeight(activity.ui.dp(48));
        spinner.setBackground(activity.ui.background(Color.WHITE, 8, true));
        attendanceSection.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout searchGroup = activity.ui.column();
        attendanceSection.addView(searchGroup);
        activity.ui.space(searchGroup, 12);
        EditText searchField = activity.ui.input(searchGroup, "Find a Learner", search, InputType.TYPE_CLASS_TEXT);
        searchField.setHint("Name, student number or LRN");
        // The search box starts open only when a search was kept or restored.
        searchGroup.setVisibility(search.isEmpty() ? View.GONE : View.VISIBLE);
        searchToggle.setOnClickListener(v -> {
            boolean opening = searchGroup.getVisibility() != View.VISIBLE;
            // Clearing the text on close fires the text watcher, which resets search and page and
            // redraws the roster.
            if (!opening) searchField.setText("");
            searchGroup.setVisibility(opening ? View.VISIBLE : View.GONE);
            searchToggle.setImageDrawable(activity.ui.icon(opening ? "close" : "search", 20, Ui.MUTED).getDrawable());
            searchToggle.setContentDescription(opening ? "Close learner search" : "Search learners");
            if (opening) searchField.requestFocus();
        });
        // Created with a no-op action because its real listener needs render and the roster data;
        // renderRoster sets its label and enabled state.
        Button save = activity.ui.button(attendanceSection, "Save Attendance", () -> {});
        LinearLayout rosterBox = activity.ui.column();
        body.addView(rosterBox);
        // One closure shared by the day picker, the search watcher and the first draw, so each
        // refill uses the same roster and save button.
        Runnable render = () -> renderRoster(rosterBox, roster, save);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Picking another day returns to the first roster page. The spinner also reports its
            // first layout, which is the day already shown and must keep a restored page.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (Ui.s(days.optJSONObject(position), "id").equals(selectedDay)) return; selectedDay = Ui.s(days.optJSONObject(position), "id"); pageIndex = 0; render.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Each keystroke goes back to the first page, since the match count can shrink below the
        // current page.
        searchField.addTextChangedListener(NativeForm.watch(() -> { search = searchField.getText().toString(); pageIndex = 0; render.run(); }));
        save.setOnClickListener(v -> {
            // Ignores taps during a save and when nothing has changed.
            if (saving || drafts.isEmpty()) return;
            // Snapshot the marks so late taps cannot change the payload in flight.
            Map<String, String> snapshot = new LinkedHashMap<>(drafts);
            JSONArray changes = new JSONArray();
            try {
                for (Map.Entry<String, String> entry : snapshot.entrySet()) {
                    // Splits on ":" back into enrollment id and day id; the key was built as
                    // enrollmentId + ":" + dayId.
                    String[] parts = entry.getKey().split(":");
                    changes.put(new JSONObject().put("enrollment_id", parts[0]).put("attendance_day_id", parts[1]).put("status", entry.getValue()));
                }
                // The busy flags are set only after the request body is built, so a JSON error in
                // the loop leaves the button usable.
                saving = true;
                activity.setSubmissionInFlight(true);
                save.setEnabled(false);
                save.setText("Saving…");
                activity.api.patch("/trainer/batches/" + batchId + "/attendance", new JSONObject().put("changes", changes), new ApiClient.Callback() {
                    @Override public void success(JSONObject result) {
                        saving = false;
                        activity.setSubmissionInFlight(false);
                        JSONArray confirmed = Ui.array(result, "savedAttendance");
                        for (int index = 0; index < confirmed.length(); index++) {
                            JSONObject record = confirmed.optJSONObject(index);
                            if (record == null) continue;
                            String draftKey = Ui.s(record, "enrollment_id") + ":" + Ui.s(record, "attendance_day_id");
                            // Only clear marks the server confirmed with the same status;
                            // edits made while the request was in flight stay for editing.
                            if (Ui.s(record, "status").equals(drafts.get(draftKey))) drafts.remove(draftKey);
                        }
                        activity.setDirty(!drafts.isEmpty());
                        // Reloads from the server so saved reflects the new records; restored is
                        // already true, so no state is read again.
                        attendance(batchId);
                        activity.alert("Attendance saved", "Your attendance changes have been recorded.");
                    }
                    @Override public void failure(ApiClient.ApiException error) {
                        saving = false;
                        activity.setSubmissionInFlight(false);
                        // Only the flags and label are reset; drafts stay as they were and the
                        // same marks can be sent again.
                        save.setEnabled(true);
                        save.setText("Save attendance (" + drafts.size() + ")");
                        activity.alert("Changes not confirmed", error.getMessage() + " Your unsaved marks remain on this screen.");
                    }
                });
            } catch (Exception error) {
                activity.alert("Unable to save", "Review the attendance marks and try again.");
            }
        });
        render.run();
    }

    /**
     * Refills the roster box for the current day, search and page, then sets the save button from
     * drafts. Each learner card shows the effective status, which is the draft if any or else the
     * saved status, and five mark buttons that edit drafts in place without a full redraw.
     */
    private void renderRoster(LinearLayout rosterBox, JSONArray roster, Button save) {
        rosterBox.removeAllViews();
        List<JSONObject> filtered = new ArrayList<>();
        for (int index = 0; index < roster.length(); index++) {
            JSONObject student = roster.optJSONObject(index);
            if (student == null) continue;
            String name = Ui.first(student, "full_name", "name");
            String number = Ui.first(student, "student_no", "studentNumber");
            String lrn = Ui.s(student, "learner_reference_no");
            // Matches the search text, case-insensitively, against name, student number and LRN
            // joined by spaces; an empty search matches every learner because every string
            // contains "".
            if ((name + " " + number + " " + lrn).toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT))) filtered.add(student);
        }
        // Pages hold 20 learners and both bounds are clamped to the list size: with 45 matches on
        // page index 2, start is 40 and end 45, shown as "41–45 of 45". A page past the end shows
        // no cards.
        int start = Math.min(pageIndex * 20, filtered.size());
        int end = Math.min(start + 20, filtered.size());
        activity.ui.subtitle(rosterBox, (filtered.isEmpty() ? 0 : start + 1) + "–" + end + " of " + filtered.size() + " learners · " + drafts.size() + " unsaved marks");
        if (filtered.isEmpty()) {
            LinearLayout empty = activity.ui.card(rosterBox);
            activity.ui.text(empty, "No learners match your search.", 15, false);
        }
        String[] statuses = {"present", "absent", "late", "excused", "unmarked"};
        for (int index = start; index < end; index++) {
            JSONObject student = filtered.get(index);
            LinearLayout card = activity.ui.card(rosterBox);
            activity.ui.text(card, Ui.first(student, "full_name", "name"), 16, true);
            String number = Ui.first(student, "student_no", "studentNumber");
            activity.ui.subtitle(card, (number.isEmpty() ? "No student number" : number) + " · " + title(Ui.s(student, "training_status")));
            // The card's key uses the selected day, so switching days shows each learner's marks
            // for that day.
            String key = Ui.s(student, "enrollment_id") + ":" + selectedDay;
            String persisted = saved.getOrDefault(key, "unmarked");
            String selected = drafts.getOrDefault(key, persisted);
            LinearLayout saveState = activity.ui.column();
            card.addView(saveState);
            activity.ui.badge(saveState, (selected.equals(persisted) ? "Saved: " : "Unsaved: ") + title(selected), selected.equals(persisted) ? statusTone(selected) : "amber");
            // Learners who are inactive, dropped or completed get disabled mark buttons.
            boolean inactive = Ui.s(student, "student_status").equals("inactive") || Ui.s(student, "training_status").matches("inactive|dropped|completed");
            Map<String, Button> markButtons = new LinkedHashMap<>();
            LinearLayout markRow = null;
            for (int statusIndex = 0; statusIndex < statuses.length; statusIndex++) {
                String status = statuses[statusIndex];
                // Even indexes start a new row, giving rows of two, two and one for the five
                // statuses.
                if (statusIndex % 2 == 0) { markRow = activity.ui.row(); card.addView(markRow); }
                Button button = activity.ui.secondary(markRow, title(status), () -> {
                    // Choosing the saved status drops the draft instead of storing a no-op change,
                    // so drafts.size() counts real edits only.
                    if (status.equals(persisted)) drafts.remove(key); else drafts.put(key, status);
                    // Restyles just this card's buttons so the tapped one shows the check mark.
                    for (Map.Entry<String, Button> entry : markButtons.entrySet()) markAppearance(entry.getValue(), entry.getKey(), entry.getKey().equals(status));
                    saveState.removeAllViews();
                    activity.ui.badge(saveState, (status.equals(persisted) ? "Saved: " : "Unsaved: ") + title(status), status.equals(persisted) ? statusTone(status) : "amber");
                    activity.setDirty(!drafts.isEmpty());
                    save.setEnabled(!saving && !drafts.isEmpty());
                    save.setText(saving ? "Saving…" : drafts.isEmpty() ? "No unsaved changes" : "Save Attendance (" + drafts.size() + ")");
                });
                // Odd indexes and the last status end a row, so they get no right margin.
                equal(button, statusIndex % 2 == 1 || statusIndex == statuses.length - 1);
                // Enabled state is set before markAppearance, which reads it to dim disabled
                // buttons.
                button.setEnabled(!inactive);
                button.setContentDescription(Ui.first(student, "full_name", "name") + ": " + title(status));
                markAppearance(button, status, status.equals(selected));
                markButtons.put(status, button);
            }
        }
        // Paging redraws only the roster; drafts on other pages stay in the map.
        if (pageIndex > 0) activity.ui.secondary(rosterBox, "Previous learners", () -> { pageIndex--; renderRoster(rosterBox, roster, save); });
        if (end < filtered.size()) activity.ui.secondary(rosterBox, "Next learners", () -> { pageIndex++; renderRoster(rosterBox, roster, save); });
        save.setEnabled(!saving && !drafts.isEmpty());
        save.setText(saving ? "Saving…" : drafts.isEmpty() ? "No unsaved changes" : "Save attendance (" + drafts.size() + ")");
    }

    /**
     * Loads the clearance rows for a batch and builds the exam tabs and learner search once; both
     * update the kept fields, reset the page and call renderClearance to refill resultBox.
     */
    private void clearance(String batchId) {
        activity.load("Exam Clearance", "/trainer/batches/" + batchId + "/clearance", payload -> {
            LinearLayout body = activity.screen("Exam Clearance");
            batchHeader(body, Ui.object(payload, "batch"), batchId, false);
            JSONArray rows = Ui.array(payload, "rows");
            LinearLayout sectionCard = activity.ui.section(body, "Exam Clearance", "shield");
            activity.ui.subtitle(sectionCard, "Based on posted tuition payments");
            LinearLayout tabs = activity.ui.row();
            sectionCard.addView(tabs);
            Map<String, Button> tabButtons = new LinkedHashMap<>();
            LinearLayout resultBox = activity.ui.column();
            // Highlights the tab for clearanceExam by key, then redraws the results for that exam.
            Runnable renderClearance = () -> {
                for (Map.Entry<String, Button> entry : tabButtons.entrySet()) {
                    boolean selected = entry.getKey().equals(clearanceExam);
                    entry.getValue().setSelected(selected);
                    entry.getValue().setTextColor(selected ? Color.WHITE : Ui.MUTED);
                    entry.getValue().setBackground(activity.ui.background(selected ? Ui.NAVY : Color.WHITE, 8, !selected));
                }
                renderClearance(resultBox, rows);
            };
            for (String exam : new String[]{"first", "second", "final"}) {
                Button tab = activity.ui.secondary(tabs, title(exam) + " Exam", () -> { clearanceExam = exam; clearancePage = 0; renderClearance.run(); });
                tab.setTextSize(12);
                equal(tab, exam.equals("final"));
                tabButtons.put(exam, tab);
            }
            EditText searchField = activity.ui.input(sectionCard, "Search learner", clearanceQuery, InputType.TYPE_CLASS_TEXT);
            searchField.setHint("Name or Student ID");
            searchField.addTextChangedListener(NativeForm.watch(() -> { clearanceQuery = searchField.getText().toString(); clearancePage = 0; renderClearance.run(); }));
            // The result box is added after the search field, so results appear below it.
            body.addView(resultBox);
            renderClearance.run();
        });
    }

    /**
     * Draws clearance totals, the current page of matching learners and the paging buttons for
     * clearanceExam. Totals count active learners only, while the search matches every row,
     * inactive ones included.
     */
    private void renderClearance(LinearLayout box, JSONArray rows) {
        box.removeAllViews();
        ArrayList<JSONObject> matches = new ArrayList<>();
        int activeCount = 0;
        int allowed = 0;
        int required = 0;
        boolean setupNeeded = false;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            String status = clearanceStatus(row, clearanceExam);
            if (row.optBoolean("active")) {
                activeCount++;
                if (status.equals("Allowed")) allowed++;
                if (status.equals("Payment Required")) required++;
                // One active learner whose status reads "Policy not configured" is enough to show
                // the setup notice.
                if (status.equals("Policy not configured")) setupNeeded = true;
            }
            if ((Ui.s(row, "name") + " " + Ui.s(row, "studentNumber")).toLowerCase(Locale.ROOT).contains(clearanceQuery.trim().toLowerCase(Locale.ROOT))) matches.add(row);
        }
        activity.ui.text(box, title(clearanceExam) + " Exam Clearance", 17, true);
        LinearLayout totals = activity.ui.row();
        box.addView(totals);
        metric(totals, "Active learners", activeCount, Ui.INK, false);
        metric(totals, "Allowed", allowed, Color.rgb(6, 95, 70), false);
        metric(totals, "Payment required", required, Color.rgb(146, 64, 14), true);
        if (setupNeeded) {
            LinearLayout notice = activity.ui.card(box);
            activity.ui.badge(notice, title(clearanceExam) + " Exam policy setup needed", "amber");
            activity.ui.subtitle(notice, "Payment requirements for this exam have not been configured. Contact the cashier or administrator.");
        }
        // Pages hold 15 learners and the count rounds up: 31 matches give (31 + 14) / 15 = 3
        // pages, and no matches still give 1 page.
        int pages = Math.max(1, (matches.size() + 14) / 15);
        // Clamps a kept page that a narrower search or another exam left too high.
        clearancePage = Math.min(clearancePage, pages - 1);
        int start = clearancePage * 15;
        int end = Math.min(start + 15, matches.size());
        activity.ui.subtitle(box, (matches.isEmpty() ? 0 : start + 1) + "–" + end + " of " + matches.size() + " learners · " + title(clearanceExam) + " Exam");
        for (int index = start; index < end; index++) {
            JSONObject row = matches.get(index);
            LinearLayout learner = activity.ui.card(box);
            activity.ui.text(learner, Ui.s(row, "name"), 16, true);
            activity.ui.subtitle(learner, Ui.s(row, "studentNumber").isEmpty() ? "Student ID pending" : Ui.s(row, "studentNumber"));
            activity.ui.space(learner, 8);
            activity.ui.subtitle(learner, title(clearanceExam) + " Exam");
            String status = clearanceStatus(row, clearanceExam);
            activity.ui.badge(learner, clearanceLabel(status), clearanceTone(status));
            activity.ui.divider(learner);
            LinearLayout all = activity.ui.column();
            // The comparison of all three exams starts hidden and each tap toggles it.
            activity.ui.link(learner, "Compare all exams", () -> all.setVisibility(all.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            learner.addView(all);
            all.setVisibility(View.GONE);
            for (String exam : new String[]{"first", "second", "final"}) {
                activity.ui.subtitle(all, title(exam) + " Exam");
                String allStatus = clearanceStatus(row, exam);
                activity.ui.badge(all, clearanceLabel(allStatus), clearanceTone(allStatus));
            }
        }
        if (matches.isEmpty()) {
            LinearLayout empty = activity.ui.section(box, rows.length() == 0 ? "No learners assigned" : "No matching learners", "search");
            activity.ui.subtitle(empty, rows.length() == 0 ? "Assigned learners will appear here." : "Try another name or Student ID.");
        }
        activity.ui.subtitle(box, "Page " + (clearancePage + 1) + " of " + pages);
        LinearLayout pagination = activity.ui.row();
        box.addView(pagination);
        Button previous = activity.ui.secondary(pagination, "Previous", () -> { clearancePage--; renderClearance(box, rows); });
        // Disabled buttons keep the page inside 0 to pages - 1.
        previous.setEnabled(clearancePage > 0);
        equal(previous, false);
        Button next = activity.ui.secondary(pagination, "Next", () -> { clearancePage++; renderClearance(box, rows); });
        next.setEnabled(clearancePage + 1 < pages);
        equal(next, true);
    }

    /**
     * Reads the status for one exam whether the row holds an object for that exam, where the first
     * of status, label, reason or message is used, or a plain string under the exam name.
     */
    private String clearanceStatus(JSONObject row, String exam) {
        JSONObject nested = row.optJSONObject(exam);
        return nested == null ? Ui.s(row, exam) : Ui.first(nested, "status", "label", "reason", "message");
    }

    /**
     * Renames two server statuses for display; an empty status shows as unavailable, and any other
     * text is shown as it is.
     */
    private String clearanceLabel(String status) {
        if (status.equals("Not actively enrolled")) return "Inactive enrollment";
        if (status.equals("Payment Required")) return "Payment required";
        return status.isEmpty() ? "Clearance unavailable" : status;
    }

    /**
     * Only "Allowed" is green and only "Payment Required" is amber; every other status is slate.
     */
    private String clearanceTone(String status) {
        return status.equals("Allowed") ? "green" : status.equals("Payment Required") ? "amber" : "slate";
    }

    /**
     * Shared header for the attendance and clearance screens. The tab for the current screen is a
     * primary button that does nothing, and the other tab is a secondary button that navigates to
     * it.
     */
    private void batchHeader(LinearLayout body, JSONObject batch, String batchId, boolean attendance) {
        LinearLayout header = activity.ui.section(body, Ui.first(batch, "batch_name", "name"), "book");
        activity.ui.link(header, "My Batches", () -> activity.navigate("batches"));
        activity.ui.subtitle(header, courseLabel(Ui.object(batch, "courses")));
        String schedule = Ui.first(batch, "training_schedule", "schedule");
        if (!schedule.isEmpty()) activity.ui.subtitle(header, schedule);
        activity.ui.divider(header);
        LinearLayout tabs = activity.ui.row();
        header.addView(tabs);
        equal(attendance ? activity.ui.button(tabs, "Attendance", () -> {}) : activity.ui.secondary(tabs, "Attendance", () -> activity.navigate("attendance:" + batchId)), false);
        equal(attendance ? activity.ui.secondary(tabs, "Exam Clearance", () -> activity.navigate("clearance:" + batchId)) : activity.ui.button(tabs, "Exam Clearance", () -> {}), true);
    }

    /**
     * Adds an equal-width total card to a row; the last card has no right margin so the row ends
     * flush.
     */
    private void metric(LinearLayout row, String label, int value, int color, boolean last) {
        LinearLayout card = activity.ui.card(row);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.rightMargin = last ? 0 : activity.ui.dp(6);
        params.bottomMargin = activity.ui.dp(12);
        card.setLayoutParams(params);
        card.setMinimumHeight(activity.ui.dp(104));
        card.setPadding(activity.ui.dp(10), activity.ui.dp(12), activity.ui.dp(10), activity.ui.dp(12));
        activity.ui.text(card, label, 11, false).setTextColor(Ui.MUTED);
        activity.ui.text(card, String.valueOf(value), 25, true).setTextColor(color);
    }

    /**
     * An icon followed by muted text that takes the rest of the row.
     */
    private void iconText(LinearLayout body, String icon, String value) {
        LinearLayout row = activity.ui.row();
        body.addView(row);
        ImageView image = activity.ui.icon(icon, 16, Ui.MUTED);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.ui.dp(16), activity.ui.dp(16));
        params.rightMargin = activity.ui.dp(8);
        row.addView(image, params);
        TextView text = activity.ui.text(row, value, 13, false);
        text.setTextColor(Ui.MUTED);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Zero width with weight 1 makes views in a row share its width equally; last drops the right
     * gap.
     */
    private void equal(View view, boolean last) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.rightMargin = last ? 0 : activity.ui.dp(6);
        params.topMargin = activity.ui.dp(8);
        view.setLayoutParams(params);
    }

    /**
     * A missing name gives "Training batch" even when a code is present; with both, the label
     * reads "CODE - Name".
     */
    private String courseLabel(JSONObject course) {
        String name = Ui.s(course, "name");
        String code = Ui.s(course, "code");
        return name.isEmpty() ? "Training batch" : code.isEmpty() ? name : code + " - " + name;
    }

    /**
     * Capitalizes only the first character of what Ui.label returns, so an empty value stays
     * empty.
     */
    private String title(String value) {
        String readable = Ui.label(value);
        return readable.isEmpty() ? "" : Character.toUpperCase(readable.charAt(0)) + readable.substring(1);
    }

    /**
     * Formats an ISO date such as a session date as a short weekday, month, day and year in the
     * en-PH locale; text that does not parse is shown as it is, and an empty value shows "Date not
     * set".
     */
    private String dateLabel(String value) {
        try {
            return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("EEE, MMM d, uuuu", Locale.forLanguageTag("en-PH")));
        } catch (Exception ignored) {
            return value.isEmpty() ? "Date not set" : value;
        }
    }

    /**
     * Badge tone for a saved mark; "unmarked" and any unknown status get slate.
     */
    private String statusTone(String status) {
        return status.equals("present") ? "green" : status.equals("absent") ? "red" : status.equals("late") ? "amber" : status.equals("excused") ? "navy" : "slate";
    }

    /**
     * Colours a mark button by status and marks the selected one with a thicker navy border and a
     * check mark. Alpha comes from the button's current enabled state, so it must be called after
     * setEnabled.
     */
    private void markAppearance(Button button, String status, boolean selected) {
        int foreground = Ui.MUTED;
        int background = Color.WHITE;
        int border = Ui.BORDER;
        if (status.equals("present")) { foreground = Color.rgb(6, 95, 70); background = Color.rgb(236, 253, 245); border = Color.rgb(167, 243, 208); }
        else if (status.equals("absent")) { foreground = Color.rgb(159, 18, 57); background = Color.rgb(255, 241, 242); border = Color.rgb(253, 164, 175); }
        else if (status.equals("late")) { foreground = Color.rgb(146, 64, 14); background = Color.rgb(255, 251, 235); border = Color.rgb(252, 211, 77); }
        else if (status.equals("excused")) { foreground = Color.rgb(30, 64, 175); background = Color.rgb(239, 246, 255); border = Color.rgb(147, 197, 253); }
        GradientDrawable shape = activity.ui.background(background, 8, false);
        shape.setStroke(activity.ui.dp(selected ? 2 : 1), selected ? Ui.NAVY : border);
        button.setBackground(shape);
        button.setTextColor(foreground);
        button.setTextSize(12);
        button.setMinHeight(activity.ui.dp(44));
        button.setText(title(status) + (selected ? " ✓" : ""));
        button.setSelected(selected);
        button.setAlpha(button.isEnabled() ? 1f : .55f);
    }

    /**
     * Hands the classroom payload to ClassroomViews.trainer, which builds that screen.
     */
    private void classroom(String batchId) {
        activity.load("Classroom", "/trainer/batches/" + batchId + "/classroom", payload -> ClassroomViews.trainer(activity, batchId, payload));
    }
}
