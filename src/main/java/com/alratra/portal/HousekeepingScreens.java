/*
 * Builds the toga release and return screens. open picks a queue status, search draws the lookup
 * screen, and fetch queries the housekeeping queue and renders one card per student. Each card
 * leads to release or returns, which collect a size or condition and a photo, then upload to a
 * per-order endpoint and navigate back to the matching list. The searchTicket counter is shared by
 * every lookup, so only the newest request's callback may redraw the results column.
 */
package com.alratra.portal;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class HousekeepingScreens {
    private final MainActivity activity;
    /**
     * Incremented on every fetch call, including calls rejected for an empty query. Callbacks
     * compare their captured value against it and drop their result once a newer fetch has
     * started.
     */
    private int searchTicket;

    HousekeepingScreens(MainActivity activity) { this.activity = activity; }

    void open(String destination) {
        // Only the exact destination "returns" selects the released queue; any other value opens
        // the pending (Toga Out) queue. A null destination throws here.
        String status = destination.equals("returns") ? "released" : "pending";
        search(status, "", 1);
    }

    private void search(final String status, final String initialQuery, final int page) {
        LinearLayout layout = activity.screen("Toga Release");
        LinearLayout hero = activity.ui.card(layout);
        hero.setBackground(activity.ui.background(Ui.NAVY, 12, false));
        activity.ui.text(hero, "HARBORVIEW ACADEMY", 11, true).setTextColor(Color.rgb(219, 234, 254));
        activity.ui.text(hero, "Toga Release", 24, true).setTextColor(Color.WHITE);
        activity.ui.text(hero, "Signed in as " + activity.sessions.fullName(), 13, false).setTextColor(Color.rgb(219, 234, 254));

        LinearLayout tabs = activity.ui.row();
        layout.addView(tabs);
        // The tab for the current status is a primary button with a no-op action, while the other
        // tab is secondary and navigates to the other destination.
        Button toOut = status.equals("pending") ? activity.ui.button(tabs, "Toga Out", () -> {}) : activity.ui.secondary(tabs, "Toga Out", () -> activity.navigate("release"));
        // equal gives each tab zero width and weight 1 so the two share the row evenly, with an
        // 8dp gap only after the first.
        equal(toOut, false);
        Button toIn = status.equals("released") ? activity.ui.button(tabs, "Toga In", () -> {}) : activity.ui.secondary(tabs, "Toga In", () -> activity.navigate("returns"));
        equal(toIn, true);

        activity.ui.space(layout, 16);
        LinearLayout searchCard = activity.ui.section(layout, "Student Lookup", "search");
        EditText query = activity.ui.input(searchCard, "Search student name or ID", initialQuery, InputType.TYPE_CLASS_TEXT);
        query.setHint("Type a name or Student ID");
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Created with an empty action so the real listener can be attached after the results
        // column exists and can capture it.
        Button find = activity.ui.button(searchCard, "Search", () -> {});
        LinearLayout results = activity.ui.column();
        layout.addView(results);
        // A new search always starts at page 1. The text is trimmed, so a query of only spaces
        // reaches fetch as empty and is rejected.
        find.setOnClickListener(v -> fetch(status, query.getText().toString().trim(), 1, results));
        query.setOnEditorActionListener((v, actionId, event) -> {
            // Handles both the keyboard search action and a hardware Enter key-down. Enter key-up
            // falls through to false, so one key press runs one search rather than two.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                find.performClick();
                return true;
            }
            return false;
        });
        // A non-empty initialQuery runs at once at the given page. open always passes an empty
        // query, so it lands on the placeholder card.
        if (!initialQuery.isEmpty()) fetch(status, initialQuery, page, results);
        else {
            LinearLayout empty = activity.ui.section(results, "Scan an ID or search a student", "search");
            activity.ui.subtitle(empty, "Student records stay hidden until a lookup is performed.");
        }
    }

    private void fetch(final String status, final String query, int page, final LinearLayout results) {
        // The ticket is taken before the empty check, so even an empty submit makes any lookup
        // still in flight stale, and its late response is dropped.
        final int ticket = ++searchTicket;
        if (query.isEmpty()) {
            activity.alert("Find a learner", "Enter a student name or number.");
            return;
        }
        // Clears earlier cards and shows a loading line while the request runs.
        results.removeAllViews();
        activity.ui.text(results, "Finding school records…", 14, false);
        String encoded;
        // The query is URL-encoded so spaces and symbols survive in the search parameter. status
        // comes only from open's two fixed values and page is a number, so neither needs encoding.
        try { encoded = URLEncoder.encode(query, "UTF-8"); } catch (Exception ignored) { return; }
        activity.api.get("/housekeeping/queue?search=" + encoded + "&status=" + status + "&page=" + page, new ApiClient.Callback() {
            @Override public void success(JSONObject data) {
                // Ignore responses from superseded lookups or screens that are gone.
                if (ticket != searchTicket || !results.isAttachedToWindow()) return;
                results.removeAllViews();
                // The count shown below is the number of rows in this response, including any that
                // are skipped below.
                JSONArray rows = Ui.array(data, "records");
                activity.ui.subtitle(results, rows.length() + " matching students · " + (status.equals("pending") ? "Toga Out" : "Toga In"));
                if (rows.length() == 0) {
                    LinearLayout empty = activity.ui.section(results, "No students found in this queue", "search");
                    activity.ui.subtitle(empty, "Check the name or Student ID and search again.");
                }
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (row == null) continue;
                    LinearLayout card = activity.ui.section(results, Ui.s(row, "studentName"), "user");
                    activity.ui.subtitle(card, Ui.s(row, "studentNo") + " · " + Ui.s(row, "courseName"));
                    // Both amounts must reach 1000 for the row to count as paid, and missing
                    // fields read as 0. For example, rental 1000 with deposit 999.99 gives false
                    // and the amber "Payment required" badge.
                    boolean paid = row.optDouble("rentalPaid", 0) >= 1000.0 && row.optDouble("depositPaid", 0) >= 1000.0;
                    // Released rows always get the navy awaiting-return badge regardless of
                    // payment. paid only chooses between green and amber in the pending queue.
                    activity.ui.badge(card, status.equals("released") ? "Released · Awaiting return" : paid ? "Paid · Ready for release" : "Payment required", status.equals("released") ? "navy" : paid ? "green" : "amber");
                    activity.ui.space(card, 10);
                    activity.ui.divider(card);
                    LinearLayout paidRow = activity.ui.row();
                    card.addView(paidRow);
                    // Width 0 with weight 1 splits the row evenly between rental and deposit.
                    LinearLayout rental = activity.ui.column(); LinearLayout deposit = activity.ui.column();
                    // Width 0 with weight 1 splits the row evenly between rental and deposit.
                    paidRow.addView(rental, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); paidRow.addView(deposit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    activity.ui.kv(rental, "Rental paid", activity.ui.money(row.optDouble("rentalPaid", 0)));
                    activity.ui.kv(deposit, "Deposit paid", activity.ui.money(row.optDouble("depositPaid", 0)));
                    // The whole response's stock array goes to the release screen, which filters
                    // it down to sizes matching this student's style.
                    if (status.equals("pending")) activity.ui.button(card, "Prepare release", () -> release(row, Ui.array(data, "stock")));
                    else activity.ui.button(card, "Record return", () -> returns(row));
                }
                // Paging reuses the same query and results column. Each press goes through fetch
                // and takes a new ticket. Previous appears only from page 2 up.
                if (page > 1) activity.ui.secondary(results, "Previous results", () -> fetch(status, query, page - 1, results));
                // Next appears only when the response sets hasMore to true; a missing flag reads
                // as false.
                if (data.optBoolean("hasMore")) activity.ui.secondary(results, "Next results", () -> fetch(status, query, page + 1, results));
            }
            @Override public void failure(ApiClient.ApiException error) {
                // The same staleness guard as in success, so an old failure cannot overwrite newer
                // results.
                if (ticket != searchTicket || !results.isAttachedToWindow()) return;
                results.removeAllViews();
                activity.ui.text(results, error.getMessage(), 15, false);
                // Retry repeats the same page rather than going back to page 1.
                activity.ui.secondary(results, "Retry lookup", () -> fetch(status, query, page, results));
            }
        });
    }

    private void release(final JSONObject row, JSONArray stock) {
        LinearLayout layout = activity.screen("Toga Out");
        identity(layout, row, "release");
        // An empty style color is treated as not configured, both in the label and in the stock
        // filter below.
        JSONObject style = Ui.object(row, "style");
        LinearLayout product = activity.ui.section(layout, "Toga Details", "graduation");
        activity.ui.kv(product, "Toga", Ui.s(style, "color").isEmpty() ? "Not configured" : Ui.s(style, "color"));
        activity.ui.kv(product, "Sash", Ui.s(style, "sash").isEmpty() ? "None specified" : Ui.s(style, "sash"));
        final List<JSONObject> matching = new ArrayList<>();
        // labels keeps a placeholder at index 0, so labels index i+1 corresponds to matching index
        // i.
        List<String> labels = new ArrayList<>(); labels.add("Select an available size");
        for (int i = 0; i < stock.length(); i++) {
            JSONObject item = stock.optJSONObject(i);
            // Items with no positive available count are never offered.
            if (item == null || item.optInt("available", 0) <= 0) continue;
            // When a color is configured, an item must match both color and sash exactly. For
            // example, a style with color X and an empty sash accepts only items with color X and
            // an empty sash. With no color configured, every available item is listed.
            if (!Ui.s(style, "color").isEmpty() && (!Ui.s(style, "color").equals(Ui.s(item, "color")) || !Ui.s(style, "sash").equals(Ui.s(item, "sash")))) continue;
            matching.add(item);
            labels.add(Ui.s(item, "size") + " · " + item.optInt("available") + " available");
        }
        activity.ui.text(product, "Size", 13, true);
        final Spinner sizes = new Spinner(activity);
        sizes.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        styleSelect(sizes); product.addView(sizes, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout photo = activity.ui.section(layout, "Release Photo", "camera");
        // A one-element array lets the photo lambdas replace the chosen attachment; a later pick
        // overwrites an earlier one.
        final Attachment[] selected = new Attachment[1];
        final TextView photoName = activity.ui.text(photo, "Release photo required", 14, true);
        // Either photo source stores the attachment, shows its name and marks the screen dirty.
        activity.ui.secondary(photo, "Take release photo", () -> activity.capturePhoto(attachment -> { selected[0] = attachment; photoName.setText(attachment.name); activity.setDirty(true); }));
        activity.ui.link(photo, "Choose existing photo", () -> activity.chooseAttachment(new String[]{"image/*"}, attachment -> { selected[0] = attachment; photoName.setText(attachment.name); activity.setDirty(true); }));

        final Button submit = activity.ui.button(layout, "Confirm release", () -> {});
        submit.setOnClickListener(v -> {
            // Position 0 is the placeholder label, so shift to the matching stock index.
            int selectedIndex = sizes.getSelectedItemPosition() - 1;
            // The placeholder position 0 becomes -1, so this blocks submission until a real size
            // and a photo are both chosen.
            if (selectedIndex < 0 || selected[0] == null) { activity.alert("Complete release details", "Select an available size and attach the release photo."); return; }
            new AlertDialog.Builder(activity).setTitle("Release toga?").setMessage("Confirm the student has received the selected toga.").setNegativeButton("Review", null).setPositiveButton("Release", (d, w) -> {
                // The button is disabled and the in-flight flag set only after the dialog's
                // Release press, so choosing Review leaves the form unchanged.
                submit.setEnabled(false); activity.setSubmissionInFlight(true);
                // matching.get maps the spinner choice to its stock item, and that item's id is
                // sent as stock_id alongside the photo part.
                activity.api.upload("/housekeeping/orders/" + Ui.s(row, "id") + "/release", Ui.json("stock_id", Ui.s(matching.get(selectedIndex), "id")), "photo", selected[0], new ApiClient.Callback() {
                    // The dirty flag is cleared before navigating to the release list.
                    @Override public void success(JSONObject data) { activity.setSubmissionInFlight(false); activity.setDirty(false); activity.navigate("release"); activity.alert("Toga released", "The student's toga release has been recorded."); }
                    // A failure re-enables the button so the release can be tried again.
                    @Override public void failure(ApiClient.ApiException error) { activity.setSubmissionInFlight(false); submit.setEnabled(true); activity.alert("Release not confirmed", error.getMessage()); }
                });
            }).show();
        });
    }

    private void returns(final JSONObject row) {
        LinearLayout layout = activity.screen("Toga In");
        identity(layout, row, "returns");
        LinearLayout review = activity.ui.section(layout, "Return Details", "clipboard");
        // The issued size comes from the row's stock object and is only displayed, never sent.
        JSONObject stock = Ui.object(row, "stock");
        activity.ui.kv(review, "Issued size", Ui.s(stock, "size"));
        activity.ui.text(review, "Condition", 13, true);
        final Spinner condition = new Spinner(activity);
        // Position 1 is Damaged; any other position is sent as good.
        condition.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"Good condition", "Damaged"}));
        styleSelect(condition); review.addView(condition, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.ui.space(review, 14);
        final EditText remarks = activity.ui.input(review, "Remarks (required for damage)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Typing in the remarks marks the screen dirty.
        remarks.setSingleLine(false); remarks.setMinLines(3); remarks.addTextChangedListener(NativeForm.watch(() -> activity.setDirty(true)));

        LinearLayout photo = activity.ui.section(layout, "Return Photo", "camera");
        // The return photo is optional, so selected[0] may still be null when the upload starts.
        final Attachment[] selected = new Attachment[1];
        final TextView photoName = activity.ui.text(photo, "Return photo (optional)", 14, false);
        activity.ui.secondary(photo, "Take return photo", () -> activity.capturePhoto(attachment -> { selected[0] = attachment; photoName.setText(attachment.name); activity.setDirty(true); }));
        activity.ui.link(photo, "Choose return photo", () -> activity.chooseAttachment(new String[]{"image/*"}, attachment -> { selected[0] = attachment; photoName.setText(attachment.name); activity.setDirty(true); }));

        final Button submit = activity.ui.button(layout, "Confirm return", () -> {});
        submit.setOnClickListener(v -> {
            boolean damaged = condition.getSelectedItemPosition() == 1;
            // Remarks are required only for damaged returns, and whitespace-only remarks count as
            // empty.
            if (damaged && remarks.getText().toString().trim().isEmpty()) { activity.alert("Describe the damage", "Add return remarks before saving a damaged return."); return; }
            // Unlike release, there is no confirmation dialog, so the request starts on the first
            // valid press.
            submit.setEnabled(false); activity.setSubmissionInFlight(true);
            JSONObject fields = Ui.json("condition", damaged ? "damaged" : "good", "remarks", remarks.getText().toString().trim());
            activity.api.upload("/housekeeping/orders/" + Ui.s(row, "id") + "/return", fields, "photo", selected[0], new ApiClient.Callback() {
                @Override public void success(JSONObject data) { activity.setSubmissionInFlight(false); activity.setDirty(false); activity.navigate("returns"); activity.alert("Toga return recorded", "Finance can review any deposit clearance separately."); }
                @Override public void failure(ApiClient.ApiException error) { activity.setSubmissionInFlight(false); submit.setEnabled(true); activity.alert("Return not confirmed", error.getMessage()); }
            });
        });
    }

    /**
     * Draws the student header shared by both detail screens; destination decides which list the
     * Back link returns to.
     */
    private void identity(LinearLayout layout, JSONObject row, String destination) {
        LinearLayout profile = activity.ui.section(layout, Ui.s(row, "studentName"), "user");
        activity.ui.subtitle(profile, Ui.s(row, "studentNo") + " · " + Ui.s(row, "courseName"));
        activity.ui.link(profile, "Back to list", () -> activity.navigate(destination));
    }

    private void styleSelect(Spinner spinner) {
        spinner.setMinimumHeight(activity.ui.dp(48));
        spinner.setBackground(activity.ui.background(Color.rgb(249, 249, 251), 8, true));
        spinner.setPadding(activity.ui.dp(8), 0, activity.ui.dp(8), 0);
    }

    private void equal(View view, boolean last) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.rightMargin = last ? 0 : activity.ui.dp(8);
        view.setLayoutParams(params);
    }
}
