/*
 * Drives the student finance flow. It loads a finance snapshot from /student/finance and renders
 * either the charge account or the submission history, then runs a two-step payment draft (method,
 * account and charge amounts; then transfer details and proof) that uploads to /student/payments.
 * Every screen reads the shared finance object and the draft fields, so loadFinance has to
 * complete before anything calls charges() or channels(). The draft is offered to the activity's
 * saved-state registry under "payment_draft" and restored on the next finance load for the same
 * user. An upload caught mid-flight is first looked up on the server by its submission id. Money
 * is kept as long cents through PaymentMoney and becomes decimal text only for display or the
 * request.
 */
package com.alratra.portal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Self-service tuition account, charge selection and payment-submission
 * workflow.
 */
public final class PaymentScreens {
    private final MainActivity activity;
    /**
     * Last finance response, replaced whole on every load; it starts empty so the lookup helpers
     * return empty arrays before the first load.
     */
    private JSONObject finance = new JSONObject();
    /**
     * Selected charges keyed by charge id, each mapped to the raw text typed for it. A key being
     * present means the charge is checked, even when its text is empty. Insertion order sets the
     * order of the charge:<id> request fields and of the courses in selectedEnrollmentIds.
     */
    private final Map<String, String> amounts = new LinkedHashMap<>();

    // Mutable payment draft state, read and written on the UI thread.
    private int step;
    /**
     * Client UUID for a new draft, or the server id when revising. It stays fixed for the draft's
     * life so that retries and recoverSubmission address the same submission.
     */
    private String submissionId = "";
    /**
     * Either "gcash" or "bank_transfer"; begin replaces it with the chosen channel's method when
     * channels exist.
     */
    private String method = "gcash";
    private String channelId = "";
    private String reference = "";
    private String paymentDate = "";
    private String notes = "";
    /**
     * Typed transferred total. It is prefilled with the selected sum when step one continues, and
     * submit compares it with that sum.
     */
    private String actualAmount = "";
    private Attachment proof;
    /**
     * Submission being revised, or null for a new payment. It changes the titles, adds the
     * revision number to the request and adds the keep-original-courses rule in validateSelection.
     */
    private JSONObject previous;
    /**
     * Zero-based page of submissions requested by loadFinance; renderOverview assumes 30 rows per
     * page when offering older ones.
     */
    private int historyPage;
    private boolean historyOnly;
    /**
     * True from the start of an upload until its callback. It blocks a second submit, cancel and
     * going back, and it is saved as in_flight so that a recreated screen checks the server before
     * sending again.
     */
    private boolean busy;
    /**
     * Saved draft from the previous instance, held until the first finance load uses or drops it.
     * While it is set, saveDraft returns it unchanged, so a second recreation before that load
     * keeps it.
     */
    private Bundle restoredDraft;
    /**
     * Total label of the current step-one screen, updated in place so typing does not rebuild the
     * screen.
     */
    private TextView totalView;
    /**
     * Root of the current draft screen; saveDraft treats the draft as live only while this view is
     * attached.
     */
    private LinearLayout activeBody;
    /**
     * Course filter for the overview and the course that chargeGroups moves first; empty means all
     * courses.
     */
    private String focusedEnrollmentId = "";

    /**
     * Takes any restored draft, then registers the provider. The key is unregistered first because
     * registerSavedStateProvider throws when the key is already taken, which happens if another
     * instance is built for the same activity.
     */
    public PaymentScreens(MainActivity activity) {
        this.activity = activity;
        restoredDraft = activity.getSavedStateRegistry().consumeRestoredStateForKey("payment_draft");
        activity.getSavedStateRegistry().unregisterSavedStateProvider("payment_draft");
        activity.getSavedStateRegistry().registerSavedStateProvider("payment_draft", this::saveDraft);
    }

    public void show() {
        historyOnly = false;
        loadFinance(this::renderOverview);
    }

    public void showHistory() {
        historyOnly = true;
        loadFinance(this::renderOverview);
    }

    /**
     * A null or empty id falls back to the history list; otherwise finance is loaded first so that
     * a re-upload started from the detail has charges and channels to use.
     */
    public void showPayment(String id) {
        if (id == null || id.isEmpty()) {
            showHistory();
            return;
        }
        loadFinance(() -> showSubmission(id));
    }

    /**
     * With submit true this goes straight to a new draft, where chargeGroups lists the focused
     * course first; otherwise it shows the overview filtered to that course.
     */
    public void showForEnrollment(String enrollmentId, boolean submit) {
        historyOnly = false;
        focusedEnrollmentId = enrollmentId == null ? "" : enrollmentId;
        loadFinance(() -> {
            if (submit) begin(null);
            else renderOverview();
        });
    }

    /**
     * Fetches the snapshot for the current history page, then either restores a pending draft or
     * runs ready. The draft is restored only when its user_id matches the signed-in user, and in
     * that case restoreDraft runs instead of ready. A draft for any other user, or one with no
     * user_id, is dropped.
     */
    private void loadFinance(Runnable ready) {
        activity.load("Charges & Payments", "/student/finance?page=" + historyPage, data -> {
            finance = data;
            if (restoredDraft != null
                    && activity.sessions.userId().equals(restoredDraft.getString("user_id"))) {
                restoreDraft();
            } else {
                restoredDraft = null;
                ready.run();
            }
        });
    }

    /**
     * Both read from the current snapshot and return an empty array when the key is absent, so
     * callers loop without null checks.
     */
    private JSONArray charges() {
        return list(finance, "charges");
    }

    private JSONArray channels() {
        return list(finance, "paymentChannels");
    }

    /* ---------- account and submission history ---------- */

    private void renderOverview() {
        // Rebuilds the whole screen on every call, including each course change in the spinner. In
        // history mode only the submissions part below is drawn.
        LinearLayout body = activity.screen(historyOnly ? "Payment Submissions" : "Charges & Payments");
        activity.ui.subtitle(body, historyOnly
                ? "Track the review of your submitted payments."
                : "Select a course to view its charges and balance.");
        // Groups every charge by enrollment, including paid and cancelled ones, for the per-course
        // listing.
        Map<String, List<JSONObject>> groups = chargeGroups(false);
        if (!historyOnly) {
            JSONArray enrollments = list(finance, "enrollments");
            LinearLayout picker = activity.ui.section(body, "Current Courses", "book");
            final List<String> courseIds = new ArrayList<>();
            List<String> courseLabels = new ArrayList<>();
            // Position 0 is "All Courses" with an empty id, so a spinner position maps straight
            // into courseIds.
            courseIds.add("");
            courseLabels.add("All Courses");
            int selectedCourse = 0;
            for (int i = 0; i < enrollments.length(); i++) {
                JSONObject enrollment = enrollments.optJSONObject(i);
                if (enrollment == null) continue;
                String id = s(enrollment, "id");
                // Records the spinner position of the focused course; it stays 0 when that course
                // is not among the enrollments.
                if (focusedEnrollmentId.equals(id)) selectedCourse = courseIds.size();
                courseIds.add(id);
                courseLabels.add(courseName(id));
            }
            // A focus id matching no current enrollment is cleared, so the totals and charge list
            // fall back to all courses rather than showing nothing.
            if (selectedCourse == 0) focusedEnrollmentId = "";
            Spinner courses = accountSpinner(picker, courseLabels, selectedCourse);
            courses.setContentDescription("Select course account");
            courses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selected = courseIds.get(position);
                    // The spinner can report the already-focused course again after a rebuild;
                    // this check makes that a no-op instead of an endless re-render.
                    if (!selected.equals(focusedEnrollmentId)) {
                        focusedEnrollmentId = selected;
                        renderOverview();
                    }
                }
                @Override public void onNothingSelected(AdapterView<?> parent) { }
            });

            JSONObject enrollment = find(enrollments, focusedEnrollmentId);
            LinearLayout balance = activity.ui.section(body,
                    focusedEnrollmentId.isEmpty() ? "Account Summary" : courseName(focusedEnrollmentId), "wallet");
            if (enrollment != null) {
                String code = s(object(enrollment, "courses"), "code");
                if (!code.isEmpty()) activity.ui.subtitle(balance, code);
                activity.ui.badge(balance, human(s(enrollment, "status")), "navy");
            }
            // Sums cover charges of the focused course, or all charges when none is focused.
            // payable becomes true when any non-cancelled charge in scope still has a balance.
            // Example: a charge of 1,000.00 with 400.00 allocated adds 100000, 40000 and 60000
            // cents.
            long totalCharges = 0, totalAllocated = 0, remaining = 0;
            boolean payable = false;
            for (int i = 0; i < charges().length(); i++) {
                JSONObject charge = charges().optJSONObject(i);
                if (charge != null && (focusedEnrollmentId.isEmpty()
                        || focusedEnrollmentId.equals(s(charge, "enrollment_id")))) {
                    totalCharges += cents(charge, "amount");
                    totalAllocated += cents(charge, "allocated_amount");
                    remaining += cents(charge, "remaining_amount");
                    if (cents(charge, "remaining_amount") > 0 && !"cancelled".equals(s(charge, "status"))) payable = true;
                }
            }
            // With no course focused, the summed figures are replaced by the server's totals
            // object, while payable still comes from the loop over all charges.
            if (focusedEnrollmentId.isEmpty()) {
                JSONObject totals = object(finance, "totals");
                totalCharges = cents(totals, "charges");
                totalAllocated = cents(totals, "allocated");
                remaining = cents(totals, "balance");
            }
            moneyMetrics(balance, new String[] { "Charges", "Payments Applied", "Remaining Balance" },
                    new long[] { totalCharges, totalAllocated, remaining });
            // Submitting needs both an outstanding balance and at least one receiving channel;
            // otherwise the subtitle names which one is missing.
            if (payable && channels().length() > 0) {
                activity.ui.button(balance, "Submit Payment", () -> begin(null));
            } else {
                activity.ui.subtitle(balance, payable
                        ? "Payment accounts are not yet available. Please contact the cashier."
                        : "No outstanding charges to pay.");
            }

            activity.ui.text(body, "Charges", 18, true);
            if (groups.isEmpty()) activity.ui.subtitle(body, "No charges have been posted.");
            for (Map.Entry<String, List<JSONObject>> entry : groups.entrySet()) {
                // With a course focused, only that course's card is listed.
                if (!focusedEnrollmentId.isEmpty() && !focusedEnrollmentId.equals(entry.getKey())) continue;
                LinearLayout card = activity.ui.section(body, courseName(entry.getKey()), "file");
                for (int i = 0; i < entry.getValue().size(); i++) {
                    JSONObject charge = entry.getValue().get(i);
                    if (i > 0) activity.ui.divider(card);
                    activity.ui.text(card, first(charge, "description", "item_name"), 15, true);
                    activity.ui.badge(card, human(s(charge, "status")), chargeTone(s(charge, "status")));
                    moneyMetrics(card, new String[] { "Charge", "Paid", "Balance" },
                            new long[] { cents(charge, "amount"), cents(charge, "allocated_amount"),
                                    cents(charge, "remaining_amount") });
                }
            }
            activity.ui.link(body, "View Payment Submissions", this::showHistory);
        }

        activity.ui.text(body, "Payment Submissions", 18, true);
        // Rows are the current page only; count is the total across pages and defaults to this
        // page's length when absent.
        JSONArray submissions = list(object(finance, "paymentSubmissions"), "rows");
        if (submissions.length() == 0) activity.ui.subtitle(body, "You have no payment submissions yet.");
        for (int i = 0; i < submissions.length(); i++) {
            JSONObject submission = submissions.optJSONObject(i);
            if (submission == null) continue;
            LinearLayout card = activity.ui.card(body);
            activity.ui.text(card, money(submission, "amount"), 23, true).setTextColor(Ui.NAVY);
            activity.ui.badge(card, status(s(submission, "status")), submissionTone(s(submission, "status")));
            activity.ui.subtitle(card, s(submission, "payment_date") + " · " + s(submission, "reference_no"));
            final String id = s(submission, "id");
            activity.ui.link(card, "View Submission", () -> showSubmission(id));
        }
        int count = object(finance, "paymentSubmissions").optInt("count", submissions.length());
        // Changing pages reloads finance, because the page number is part of the finance request.
        if (historyPage > 0) activity.ui.secondary(body, "Newer Submissions", () -> { historyPage--; loadFinance(this::renderOverview); });
        // Example: on page 0 with count 45, 30 < 45 offers older rows; on page 1, 60 < 45 fails
        // and the button is hidden.
        if ((historyPage + 1) * 30 < count) activity.ui.secondary(body, "Older Submissions", () -> { historyPage++; loadFinance(this::renderOverview); });
        if (historyOnly) activity.ui.link(body, "Back to Charges & Payments", this::show);
    }

    /* ---------- payment draft ---------- */

    private void begin(JSONObject revision) {
        // Starts a draft either from scratch or from a submission being revised. Clearing
        // restoredDraft stops saveDraft from returning the old saved bundle in place of this
        // draft.
        restoredDraft = null;
        previous = revision;
        step = 1;
        // A revision reuses the server id, so the upload targets the same submission.
        submissionId = revision == null ? UUID.randomUUID().toString() : s(revision, "id");
        amounts.clear();
        proof = null;
        busy = false;
        reference = revision == null ? "" : s(revision, "reference_no");
        notes = revision == null ? "" : s(revision, "notes");
        // The date defaults to the server's today, and to the device date in yyyy-MM-dd when the
        // server sends none.
        paymentDate = revision == null ? s(finance, "today") : s(revision, "payment_date");
        if (paymentDate.isEmpty()) {
            paymentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        }
        // The revision's channel is kept if it still exists; otherwise the first channel is taken
        // and its method adopted. With no channels at all, method keeps its earlier value.
        channelId = revision == null ? "" : s(revision, "channel_id");
        JSONObject channelChoice = find(channels(), channelId);
        if (channelChoice == null && channels().length() > 0) channelChoice = channels().optJSONObject(0);
        if (channelChoice != null) {
            method = s(channelChoice, "method");
            channelId = s(channelChoice, "id");
        }
        // Prefills amounts from the revision's allocations as the server's amount text, so those
        // charges start checked.
        if (revision != null) {
            JSONArray allocations = list(revision, "allocations");
            for (int i = 0; i < allocations.length(); i++) {
                JSONObject allocation = allocations.optJSONObject(i);
                if (allocation != null) amounts.put(s(allocation, "charge_id"), s(allocation, "amount_applied"));
            }
        }
        // Marks the draft as unsaved; the mark is cleared on a successful upload or a discard.
        activity.setDirty(true);
        renderStepOne();
    }

    /**
     * Builds step one from the draft fields alone. It is re-run whole when the method changes, so
     * any value the user chose must already be in a field, not only in a view.
     */
    private void renderStepOne() {
        step = 1;
        LinearLayout body = activity.screen(previous == null ? "Submit Payment" : "Re-upload Payment Proof");
        activeBody = body;
        paymentSteps(body, 1);

        LinearLayout paymentMethod = activity.ui.section(body, "Payment Method", "wallet");
        final RadioGroup methods = new RadioGroup(activity);
        methods.setOrientation(LinearLayout.HORIZONTAL);
        Map<Integer, String> methodIds = new LinkedHashMap<>();
        // The two method buttons are fixed; each one is disabled and dimmed unless some channel
        // has that method.
        for (String choice : new String[] { "gcash", "bank_transfer" }) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            button.setText("gcash".equals(choice) ? "GCash" : "Bank Transfer");
            styleMethod(button, choice.equals(method), "gcash".equals(choice) ? "phone" : "bank");
            boolean available = false;
            for (int i = 0; i < channels().length(); i++) {
                if (choice.equals(s(channels().optJSONObject(i), "method"))) available = true;
            }
            button.setEnabled(available);
            methodIds.put(button.getId(), choice);
            button.setAlpha(available ? 1.0f : 0.4f);
            LinearLayout.LayoutParams methodSize = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // methodIds already includes this button, so only the second button gets the left gap.
            if (methodIds.size() > 1) {
                methodSize.leftMargin = dp(12);
            }
            methods.addView(button, methodSize);
            // The button is checked before the listener is attached, so the initial state does not
            // trigger a re-render.
            if (choice.equals(method)) methods.check(button.getId());
        }
        paymentMethod.addView(methods);
        activity.ui.space(paymentMethod, 12);
        // Switching method clears channelId and re-renders; the rebuilt spinner then selects the
        // first account of the new method.
        methods.setOnCheckedChangeListener((group, checkedId) -> {
            String selected = methodIds.get(checkedId);
            if (selected != null && !selected.equals(method)) {
                method = selected;
                channelId = "";
                renderStepOne();
            }
        });
        List<JSONObject> matching = new ArrayList<>();
        List<String> names = new ArrayList<>();
        int selectedIndex = 0;
        for (int i = 0; i < channels().length(); i++) {
            JSONObject channel = channels().optJSONObject(i);
            if (channel != null && method.equals(s(channel, "method"))) {
                // selectedIndex locates the current channel among this method's channels and stays
                // 0 when it is not found.
                if (channelId.equals(s(channel, "id"))) selectedIndex = matching.size();
                matching.add(channel);
                names.add(s(channel, "name"));
            }
        }
        activity.ui.text(paymentMethod, "Receiving Account", 14, true);
        if (!matching.isEmpty()) {
            Spinner accounts = accountSpinner(paymentMethod, names, selectedIndex);
            accounts.setContentDescription("Receiving Account");
            // channelId is taken from the shown selection at once, so a stale or empty id is
            // replaced without waiting for a spinner callback.
            channelId = s(matching.get(selectedIndex), "id");
            accounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    channelId = s(matching.get(position), "id");
                }
                @Override public void onNothingSelected(AdapterView<?> parent) { channelId = ""; }
            });
        } else activity.ui.subtitle(paymentMethod,
                "No receiving account is available for this method.");

        activity.ui.text(body, "Select Charges", 18, true);
        activity.ui.subtitle(body, "Choose the charges and amounts to pay for up to two courses.");
        // Only charges with a balance and not cancelled are offered, with the focused course
        // first.
        for (Map.Entry<String, List<JSONObject>> group : chargeGroups(true).entrySet()) {
            LinearLayout card = activity.ui.section(body, courseName(group.getKey()), "book");
            boolean firstCharge = true;
            for (JSONObject charge : group.getValue()) {
                if (!firstCharge) activity.ui.divider(card);
                firstCharge = false;
                final String chargeId = s(charge, "id");
                LinearLayout chargeRow = activity.ui.column();
                chargeRow.setPadding(dp(8), dp(4), dp(8), dp(8));
                chargeRow.setBackground(activity.ui.background(
                        amounts.containsKey(chargeId) ? Ui.SOFT_BLUE : Color.WHITE, 10, false));
                card.addView(chargeRow, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                CheckBox check = new CheckBox(activity);
                check.setText(first(charge, "description", "item_name"));
                check.setTextSize(15);
                check.setMinHeight(dp(48));
                check.setTypeface(activity.ui.typeface(400));
                check.setTextColor(Ui.INK);
                check.setButtonTintList(ColorStateList.valueOf(Ui.NAVY));
                // A charge is shown as selected exactly when its id is a key in amounts.
                check.setChecked(amounts.containsKey(chargeId));
                chargeRow.addView(check);
                activity.ui.subtitle(chargeRow, "Balance: " + money(charge, "remaining_amount"));
                LinearLayout amountBox = new LinearLayout(activity);
                amountBox.setOrientation(LinearLayout.VERTICAL);
                chargeRow.addView(amountBox);
                amountBox.setVisibility(check.isChecked() ? View.VISIBLE : View.GONE);
                EditText input = activity.ui.input(amountBox, "Amount to Pay (PHP)",
                        amounts.getOrDefault(chargeId, ""), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Fifteen characters bound the amount text before PaymentMoney parses it.
                input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
                // Text typed into an unchecked row is not stored, so it does not count toward the
                // total.
                input.addTextChangedListener(watcher(value -> {
                    if (check.isChecked()) { amounts.put(chargeId, value); updateTotal(); }
                }));
                // Fills the exact remaining balance. setText fires the watcher, which stores the
                // value and refreshes the total.
                activity.ui.link(amountBox, "Pay Full Balance", () ->
                        input.setText(PaymentMoney.decimal(cents(charge, "remaining_amount"))));
                check.setOnCheckedChangeListener((buttonView, checked) -> {
                    if (checked) {
                        // A charge from a third course is unchecked at once; charges from an
                        // already selected course are always accepted. Example: with courses A and
                        // B selected, a C charge reverts and another A charge is kept.
                        Set<String> selectedCourses = selectedEnrollmentIds();
                        if (!selectedCourses.contains(group.getKey()) && selectedCourses.size() >= 2) {
                            // Unchecking re-enters this listener with checked false, which removes
                            // a key that is not present and hides the box.
                            check.setChecked(false);
                            activity.alert("Select Charges", "Choose charges from up to two courses in one submission.");
                            return;
                        }
                        // The current text is stored on check, so an amount typed before
                        // unchecking counts again.
                        amounts.put(chargeId, input.getText().toString());
                    } else {
                        amounts.remove(chargeId);
                    }
                    chargeRow.setBackground(activity.ui.background(
                            checked ? Ui.SOFT_BLUE : Color.WHITE, 10, false));
                    amountBox.setVisibility(checked ? View.VISIBLE : View.GONE);
                    updateTotal();
                });
            }
        }
        LinearLayout totalCard = activity.ui.card(body);
        totalCard.setBackground(activity.ui.background(Color.rgb(248, 250, 252), 12, true));
        activity.ui.text(totalCard, "Total Payment", 14, true);
        totalView = activity.ui.text(totalCard, PaymentMoney.display(totalCents()), 24, true);
        totalView.setTextColor(Ui.NAVY);
        // Validation failures come as IllegalArgumentException carrying the user-facing message.
        // On success the transferred total is prefilled with the selected sum before step two
        // opens.
        activity.ui.button(body, "Continue to Upload Proof", () -> {
            try {
                validateSelection();
                actualAmount = PaymentMoney.decimal(totalCents());
                renderStepTwo();
            } catch (IllegalArgumentException invalid) {
                activity.alert("Check Payment", invalid.getMessage());
            }
        });
        activity.ui.link(body, "Cancel", this::confirmCancel);
    }

    /**
     * Built from the channel and amounts chosen in step one. The screen is also rebuilt after a
     * date is picked, which is why every field writes into the draft on each change.
     */
    private void renderStepTwo() {
        step = 2;
        LinearLayout body = activity.screen(previous == null ? "Submit Payment" : "Re-upload Payment Proof");
        activeBody = body;
        paymentSteps(body, 2);

        // The channel may be null when channelId no longer matches; s() returns empty strings for
        // a null object, so the section renders with blanks.
        JSONObject channel = find(channels(), channelId);
        LinearLayout account = activity.ui.section(body, channel == null ? "Receiving Account" : s(channel, "name"), "wallet");
        activity.ui.badge(account, "gcash".equals(method) ? "GCash" : "Bank Transfer", "slate");
        if (!s(channel, "qrUrl").isEmpty()) {
            ImageView qr = new ImageView(activity);
            qr.setContentDescription("School receiving account QR code");
            qr.setAdjustViewBounds(true);
            qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams qrSize = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(260));
            account.addView(qr, qrSize);
            // The QR image and its download share the same channel path.
            String qrPath = "/student/payment-channels/" + channelId + "/qr";
            activity.loadImage(qrPath, qr);
            activity.ui.secondary(account, "Download QR Code",
                    () -> download(qrPath, "Portal-Payment-QR"));
        }
        TextView accountName = activity.ui.text(account, s(channel, "account_name"), 16, true);
        accountName.setGravity(Gravity.CENTER);
        TextView accountNumber = activity.ui.text(account, s(channel, "account_number"), 16, false);
        accountNumber.setGravity(Gravity.CENTER);
        if (!s(channel, "instructions").isEmpty()) {
            TextView help = activity.ui.subtitle(account, s(channel, "instructions"));
            help.setGravity(Gravity.CENTER);
        }
        activity.ui.divider(account);
        activity.ui.subtitle(account, "Transfer " + PaymentMoney.display(totalCents())
                + " using your GCash or bank app, then upload the proof below.");

        LinearLayout summary = activity.ui.section(body, "Payment Summary", "file");
        boolean firstSelected = true;
        // The summary follows the order of charges in the finance data, not the order of
        // selection.
        for (int i = 0; i < charges().length(); i++) {
            JSONObject charge = charges().optJSONObject(i);
            if (charge != null && amounts.containsKey(s(charge, "id"))) {
                if (!firstSelected) {
                    activity.ui.divider(summary);
                }
                firstSelected = false;
                amountRow(summary, first(charge, "description", "item_name"),
                        PaymentMoney.display(PaymentMoney.positiveCents(amounts.get(s(charge, "id")))));
                activity.ui.subtitle(summary, courseName(s(charge, "enrollment_id")));
            }
        }
        activity.ui.divider(summary);
        amountRow(summary, "Total Payment", PaymentMoney.display(totalCents()));

        LinearLayout transfer = activity.ui.section(body, "Transfer Details", "bank");
        EditText actual = activity.ui.input(transfer, "Actual Transferred Total (PHP)", actualAmount,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        actual.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
        actual.addTextChangedListener(watcher(value -> actualAmount = value));
        EditText ref = activity.ui.input(transfer, "Reference Number", reference,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ref.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        ref.addTextChangedListener(watcher(value -> reference = value));
        activity.ui.text(transfer, "Payment Date", 14, true);
        // The button shows the date text, and chooseDate replaces it through a re-render.
        Button date = activity.ui.secondary(transfer, paymentDate, this::chooseDate);
        date.setContentDescription("Payment Date " + paymentDate);

        LinearLayout evidence = activity.ui.section(body, "Upload Proof of Payment", "upload");
        TextView selectedFile = activity.ui.subtitle(evidence, proof == null ? "No proof attached" : proof.name);
        // Empty files and files over 3 MB (3 × 1024 × 1024 = 3,145,728 bytes) are rejected. When a
        // MIME type is reported it alone decides; without one, the file name's extension is
        // checked.
        activity.ui.secondary(evidence, proof == null ? "Take Photo or Choose File" : "Replace Proof", () ->
                activity.pickReceipt(file -> {
                    // A null file leaves the current proof unchanged.
                    if (file == null) return;
                    if (file.size == 0 || file.size > 3 * 1024 * 1024) {
                        activity.alert("Check File", "Choose a non-empty JPG, PNG, WebP or PDF up to 3 MB.");
                        return;
                    }
                    String mime = file.mime == null ? "" : file.mime.toLowerCase(Locale.ROOT);
                    String filename = file.name == null ? "" : file.name.toLowerCase(Locale.ROOT);
                    boolean supported = mime.isEmpty()
                            ? filename.matches(".*\\.(jpg|jpeg|png|webp|pdf)$")
                            : mime.equals("image/jpeg") || mime.equals("image/png")
                                    || mime.equals("image/webp") || mime.equals("application/pdf");
                    if (!supported) {
                        activity.alert("Unsupported File", "Choose a JPG, PNG, WebP or PDF proof of payment.");
                        return;
                    }
                    // The proof is replaced only after both checks pass, so a rejected pick keeps
                    // the earlier attachment.
                    proof = file;
                    selectedFile.setText(file.name);
                }));
        activity.ui.subtitle(evidence, "JPG, PNG, WebP or PDF · Up to 3 MB");
        EditText note = activity.ui.input(evidence, "Notes (optional)", notes,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        note.setSingleLine(false);
        note.setMinLines(3);
        note.setGravity(Gravity.START | Gravity.TOP);
        note.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
        note.addTextChangedListener(watcher(value -> notes = value));
        activity.ui.subtitle(body, "Your payment will remain pending until the cashier or admin verifies it.");
        Button submit = activity.ui.button(body, "Submit Payment", () -> submit(body));
        // A rebuild during an upload keeps the button disabled.
        submit.setEnabled(!busy);
        activity.ui.secondary(body, "Back to Charges", () -> {
            if (!busy) renderStepOne();
        });
    }

    /**
     * Runs the final checks in order and alerts the first failure; nothing is sent until all of
     * them pass. It then builds the form fields and uploads the proof under the part name
     * "receipt".
     */
    private void submit(LinearLayout body) {
        if (busy) return;
        try {
            validateSelection();
            // The typed total must equal the selected sum to the cent; amounts of 500 and 250.50
            // need 750.50 typed. Any IllegalArgumentException from positiveCents ends in the same
            // alert.
            if (PaymentMoney.positiveCents(actualAmount) != totalCents()) {
                throw new IllegalArgumentException(
                        "The transferred total must match your selected charge amounts. Go back to update them if needed.");
            }
            // At least three characters after trimming.
            if (reference.trim().length() < 3) {
                throw new IllegalArgumentException("Enter the payment reference number.");
            }
            // Zero-padded yyyy-MM-dd strings sort chronologically, so plain string comparison
            // bounds the date between 2000-01-01 and the server's "today", or the device date
            // when the server sends none.
            String today = s(finance, "today");
            if (today.isEmpty()) today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (!paymentDate.matches("\\d{4}-\\d{2}-\\d{2}")
                    || paymentDate.compareTo("2000-01-01") < 0
                    || paymentDate.compareTo(today) > 0) {
                throw new IllegalArgumentException("Choose a valid payment date up to today.");
            }
            if (proof == null) {
                throw new IllegalArgumentException("Attach your proof of payment.");
            }
        } catch (IllegalArgumentException invalid) {
            activity.alert("Check Payment", invalid.getMessage());
            return;
        }
        // Each selected charge becomes a charge:<id> field whose amount is passed through cents
        // and back to decimal text.
        JSONObject fields = new JSONObject();
        put(fields, "submission_id", submissionId);
        put(fields, "channel_id", channelId);
        put(fields, "amount", PaymentMoney.decimal(totalCents()));
        put(fields, "reference_no", reference.trim());
        put(fields, "payment_date", paymentDate);
        put(fields, "notes", notes.trim());
        put(fields, "enrollment_ids", new JSONArray(selectedEnrollmentIds()));
        for (Map.Entry<String, String> entry : amounts.entrySet()) {
            put(fields, "charge:" + entry.getKey(),
                    PaymentMoney.decimal(PaymentMoney.positiveCents(entry.getValue())));
        }
        // A revision sends the revision number it was based on.
        if (previous != null) put(fields, "revision", previous.optInt("revision"));
        // busy is set and the whole screen disabled before the request starts, so the buttons,
        // back and cancel cannot start a second upload.
        busy = true;
        activity.setSubmissionInFlight(true);
        enableChildren(body, false);
        activity.api.upload("/student/payments", fields, "receipt", proof, new ApiClient.Callback() {
            @Override public void success(JSONObject data) {
                busy = false;
                activity.setSubmissionInFlight(false);
                // If the user has left this screen, the callback only clears busy and stops,
                // leaving navigation alone.
                if (!body.isAttachedToWindow()) return;
                activity.setDirty(false);
                proof = null;
                // Success ends the draft: step 0 makes saveDraft store nothing, and the overview
                // reloads from the first history page.
                step = 0;
                historyPage = 0;
                activity.alert("Payment Submitted",
                        "Payment has been submitted. We will notify you after the cashier or admin checks it.");
                show();
            }
            @Override public void failure(ApiClient.ApiException error) {
                busy = false;
                activity.setSubmissionInFlight(false);
                if (!body.isAttachedToWindow()) return;
                enableChildren(body, true);
                // A 401 goes to the activity's error handler with a retry that rebuilds and
                // resends the same submission id. Other errors keep the draft for a manual retry.
                if (error.status == 401) activity.error(error, () -> submit(body));
                else activity.alert("Payment Not Confirmed",
                        error.getMessage() + " Your draft is still here. You can retry this same submission.");
            }
        });
    }

    /**
     * Fetches one submission and renders its details, linked courses, proof download and revision
     * events. The re-upload button passes the fetched submission to begin, so its id, allocations
     * and revision number seed the new draft.
     */
    private void showSubmission(String id) {
        activity.load("Payment Submission", "/student/payments/" + id, data -> {
            JSONObject submission = object(data, "submission");
            LinearLayout body = activity.screen("Payment Submission");
            LinearLayout card = activity.ui.section(body, "Payment Summary", "file");
            activity.ui.text(card, money(submission, "amount"), 28, true).setTextColor(Ui.NAVY);
            activity.ui.badge(card, status(s(submission, "status")), submissionTone(s(submission, "status")));
            activity.ui.divider(card);
            activity.ui.kv(card, "Reference", s(submission, "reference_no"));
            activity.ui.kv(card, "Payment Date", s(submission, "payment_date"));
            if (!s(submission, "review_note").isEmpty()) {
                activity.ui.text(card, "Review Note", 14, true);
                activity.ui.subtitle(card, s(submission, "review_note"));
            }
            JSONArray enrollments = list(data, "enrollments");
            for (int i = 0; i < enrollments.length(); i++) {
                JSONObject enrollment = enrollments.optJSONObject(i);
                if (enrollment != null) {
                    activity.ui.subtitle(card, s(object(enrollment, "courses"), "name"));
                }
            }
            activity.ui.secondary(body, "Download Proof",
                    () -> download("/student/payments/" + id + "/receipt", "Portal-Payment-Proof"));
            if ("reupload_required".equals(s(submission, "status"))) {
                activity.ui.button(body, "Re-upload Payment Proof", () -> begin(submission));
            }
            JSONArray history = list(data, "revisions");
            if (history.length() > 0) {
                LinearLayout historyCard = activity.ui.section(body, "Submission History", "clock");
                for (int i = 0; i < history.length(); i++) {
                    JSONObject revision = history.optJSONObject(i);
                    if (revision == null) continue;
                    if (i > 0) {
                        activity.ui.divider(historyCard);
                    }
                    activity.ui.text(historyCard, human(s(revision, "event")), 14, true);
                    // Turns the T between date and time into a space for display.
                    activity.ui.subtitle(historyCard, s(revision, "created_at").replace('T', ' '));
                }
            }
            activity.ui.link(body, "Back to Charges & Payments", this::show);
        });
    }

    /* ---------- validation and helpers ---------- */

    private void validateSelection() {
        // Throws IllegalArgumentException with the message to show when the draft cannot be sent.
        // The checks run in order: the channel exists and matches the method; 1 to 100 charges
        // from 1 or 2 courses; each charge still exists, is not cancelled and is within its
        // balance; and for a revision, every original course keeps a selected charge.
        JSONObject channel = find(channels(), channelId);
        if (channel == null || !method.equals(s(channel, "method"))) {
            throw new IllegalArgumentException("Select a receiving account for your payment method.");
        }
        Set<String> selectedCourses = selectedEnrollmentIds();
        // selectedCourses can be empty while amounts is not, when every selected charge has left
        // the refreshed data.
        if (amounts.isEmpty() || amounts.size() > 100 || selectedCourses.isEmpty() || selectedCourses.size() > 2) {
            throw new IllegalArgumentException("Select one or more charges from up to two courses.");
        }
        for (Map.Entry<String, String> entry : amounts.entrySet()) {
            JSONObject charge = find(charges(), entry.getKey());
            if (charge == null || "cancelled".equals(s(charge, "status"))) {
                throw new IllegalArgumentException("Refresh your charges before submitting payment.");
            }
            // Any IllegalArgumentException from positiveCents also reaches the caller's alert.
            long value = PaymentMoney.positiveCents(entry.getValue());
            // The comparison is in cents: 600.01 against a remaining 600.00 gives 60001 > 60000
            // and is rejected.
            if (value > cents(charge, "remaining_amount")) {
                throw new IllegalArgumentException("An amount exceeds its charge balance. Check the selected amounts.");
            }
        }
        if (previous != null) {
            // A revision that carries only enrollment_id is treated as a one-element list, so both
            // shapes are checked.
            JSONArray original = list(previous, "enrollment_ids");
            if (original.length() == 0 && !s(previous, "enrollment_id").isEmpty()) {
                original.put(s(previous, "enrollment_id"));
            }
            for (int i = 0; i < original.length(); i++) {
                if (!selectedCourses.contains(original.optString(i))) {
                    throw new IllegalArgumentException(
                            "Keep at least one charge from each original course when re-uploading this payment.");
                }
            }
        }
    }

    /**
     * Groups charges by enrollment_id in data order; with payableOnly, charges with no balance or
     * a cancelled status are left out. When the focused course has a group it goes first: putAll
     * keeps it at the front, because re-putting an existing key does not move it in a
     * LinkedHashMap.
     */
    private Map<String, List<JSONObject>> chargeGroups(boolean payableOnly) {
        Map<String, List<JSONObject>> result = new LinkedHashMap<>();
        JSONArray all = charges();
        for (int i = 0; i < all.length(); i++) {
            JSONObject charge = all.optJSONObject(i);
            if (charge == null) continue;
            if (!payableOnly || (cents(charge, "remaining_amount") > 0
                    && !"cancelled".equals(s(charge, "status")))) {
                result.computeIfAbsent(s(charge, "enrollment_id"), key -> new ArrayList<>()).add(charge);
            }
        }
        if (!focusedEnrollmentId.isEmpty() && result.containsKey(focusedEnrollmentId)) {
            Map<String, List<JSONObject>> ordered = new LinkedHashMap<>();
            ordered.put(focusedEnrollmentId, result.get(focusedEnrollmentId));
            ordered.putAll(result);
            return ordered;
        }
        return result;
    }

    /**
     * Tries the enrollment's courses.name, then the course_name of any charge for that enrollment,
     * then a fixed fallback.
     */
    private String courseName(String enrollmentId) {
        JSONObject enrollment = find(list(finance, "enrollments"), enrollmentId);
        String name = s(object(enrollment, "courses"), "name");
        if (!name.isEmpty()) return name;
        for (int i = 0; i < charges().length(); i++) {
            JSONObject charge = charges().optJSONObject(i);
            if (charge != null && enrollmentId.equals(s(charge, "enrollment_id"))
                    && !s(charge, "course_name").isEmpty()) {
                return s(charge, "course_name");
            }
        }
        return "Course Charges";
    }

    /**
     * Enrollments of the selected charges in selection order; selected ids missing from the
     * current data are skipped.
     */
    private Set<String> selectedEnrollmentIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : amounts.keySet()) {
            JSONObject charge = find(charges(), id);
            if (charge != null) ids.add(s(charge, "enrollment_id"));
        }
        return ids;
    }

    /**
     * Sums the selected amounts in cents. An entry that positiveCents rejects adds nothing, so
     * half-typed input does not stop the live total.
     */
    private long totalCents() {
        long total = 0;
        for (String value : amounts.values()) {
            try {
                total = Math.addExact(total, PaymentMoney.positiveCents(value));
            } catch (IllegalArgumentException ignored) { }
        }
        return total;
    }

    private void updateTotal() {
        // totalView is null before the first step-one screen has been built.
        if (totalView != null) totalView.setText(PaymentMoney.display(totalCents()));
    }

    /**
     * Opens a picker at the draft date, or at the device's today when that date does not parse.
     * The maximum is the server's today plus 86,399,999 ms (one day minus 1 ms), so the whole of
     * that day stays selectable; with no server date no maximum is set.
     */
    private void chooseDate() {
        Calendar selected = Calendar.getInstance();
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(paymentDate);
            if (parsed != null) selected.setTime(parsed);
        } catch (ParseException ignored) { }
        DatePickerDialog picker = new DatePickerDialog(activity,
                (view, year, month, day) -> {
                    // Calendar months are zero-based, hence month + 1; e.g. year 2000, month 0,
                    // day 5 becomes 2000-01-05.
                    paymentDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                    renderStepTwo();
                }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        try {
            Date today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s(finance, "today"));
            if (today != null) picker.getDatePicker().setMaxDate(today.getTime() + 86_399_999L);
        } catch (ParseException ignored) { }
        picker.show();
    }

    /**
     * Ignored during an upload. Discarding sets step 0 so saveDraft stores nothing; the other
     * fields stay in memory until begin resets them for the next draft.
     */
    private void confirmCancel() {
        if (busy) return;
        new AlertDialog.Builder(activity)
                .setTitle("Discard Payment Draft?")
                .setMessage("Your payment has not been submitted.")
                .setNegativeButton("Keep Editing", null)
                .setPositiveButton("Discard", (dialog, which) -> {
                    activity.setDirty(false);
                    proof = null;
                    step = 0;
                    show();
                })
                .show();
    }

    /**
     * Called by the saved-state registry. It returns the still-unused restored bundle unchanged;
     * an empty bundle when no draft screen is attached, which loadFinance then drops for lacking a
     * user_id; or the full draft. Only the proof's uri, name, MIME type and size are saved, not
     * its bytes.
     */
    private Bundle saveDraft() {
        if (restoredDraft != null) return restoredDraft;
        Bundle saved = new Bundle();
        if (step == 0 || activeBody == null || !activeBody.isAttachedToWindow()) return saved;
        saved.putString("user_id", activity.sessions.userId());
        saved.putInt("step", step);
        saved.putString("submission_id", submissionId);
        saved.putString("method", method);
        saved.putString("channel_id", channelId);
        saved.putString("reference", reference);
        saved.putString("payment_date", paymentDate);
        saved.putString("notes", notes);
        saved.putString("actual_amount", actualAmount);
        saved.putBoolean("in_flight", busy);
        Bundle selected = new Bundle();
        for (Map.Entry<String, String> entry : amounts.entrySet()) selected.putString(entry.getKey(), entry.getValue());
        saved.putBundle("amounts", selected);
        if (previous != null) saved.putString("previous", previous.toString());
        if (proof != null) {
            saved.putString("proof_uri", proof.uri.toString());
            saved.putString("proof_name", proof.name);
            saved.putString("proof_mime", proof.mime);
            saved.putLong("proof_size", proof.size);
        }
        return saved;
    }

    /**
     * Rebuilds the draft after the first finance load. A submission id that is not 36 hex-or-dash
     * characters, the length of UUID text, or a previous that does not parse ends in the overview
     * instead.
     */
    private void restoreDraft() {
        Bundle saved = restoredDraft;
        restoredDraft = null;
        if (saved == null || !saved.getString("submission_id", "").matches("[0-9a-fA-F-]{36}")) {
            renderOverview();
            return;
        }
        submissionId = saved.getString("submission_id", "");
        method = saved.getString("method", "gcash");
        channelId = saved.getString("channel_id", "");
        reference = saved.getString("reference", "");
        paymentDate = saved.getString("payment_date", s(finance, "today"));
        notes = saved.getString("notes", "");
        actualAmount = saved.getString("actual_amount", "");
        Bundle selected = saved.getBundle("amounts");
        amounts.clear();
        if (selected != null) {
            for (String key : selected.keySet()) amounts.put(key, selected.getString(key, ""));
        }
        previous = null;
        try {
            if (saved.containsKey("previous")) previous = new JSONObject(saved.getString("previous", "{}"));
        } catch (JSONException invalid) {
            renderOverview();
            return;
        }
        proof = null;
        if (saved.containsKey("proof_uri")) {
            // The restored attachment points at the saved uri; a missing size becomes -1.
            proof = new Attachment(Uri.parse(saved.getString("proof_uri", "")),
                    saved.getString("proof_name", "proof"), saved.getString("proof_mime", ""),
                    saved.getLong("proof_size", -1));
        }
        // A fresh instance has no upload running, whatever the saved flag says.
        busy = false;
        step = saved.getInt("step", 1);
        activity.setDirty(true);
        // An upload that was running at save time is not resent blindly; recoverSubmission first
        // asks the server.
        if (saved.getBoolean("in_flight")) {
            recoverSubmission();
        } else if (step == 2) {
            try {
                validateSelection();
                renderStepTwo();
            } catch (IllegalArgumentException changed) {
                renderStepOne();
                activity.alert("Check Updated Balances", changed.getMessage());
            }
        } else {
            renderStepOne();
        }
    }

    /**
     * Looks up the draft's submission id. It counts as received when the server returns a
     * submission with an id and, for a revision, a higher revision number than the draft's base.
     * With a base revision of 2, a server revision of 3 means the re-upload landed, while 2 means
     * it did not.
     */
    private void recoverSubmission() {
        LinearLayout page = activity.screen("Checking Payment Submission");
        activeBody = page;
        activity.ui.text(page, "Checking whether your previous submission was received…", 16, false);
        activity.api.get("/student/payments/" + submissionId, new ApiClient.Callback() {
            @Override public void success(JSONObject detail) {
                if (!page.isAttachedToWindow()) return;
                JSONObject submission = object(detail, "submission");
                if (!s(submission, "id").isEmpty() && (previous == null
                        || submission.optInt("revision") > previous.optInt("revision"))) {
                    step = 0;
                    activity.setDirty(false);
                    showSubmission(submissionId);
                    activity.alert("Submission Received",
                            "Your payment submission was received. Its current review status is shown here.");
                } else {
                    resumeRecoveredDraft();
                }
            }
            @Override public void failure(ApiClient.ApiException error) {
                if (!page.isAttachedToWindow()) return;
                if (error.status == 401) activity.error(error, () -> recoverSubmission());
                else {
                    resumeRecoveredDraft();
                    // A 404 resumes the draft quietly; other failures resume it with a warning
                    // that retrying reuses the same number.
                    if (error.status != 404) {
                        activity.alert("Check Submission Status",
                                "We could not confirm the earlier result. Retrying will use the same submission number.");
                    }
                }
            }
        });
    }

    /**
     * Resumes at step two whenever the draft still validates, whatever step was saved; otherwise
     * it returns to step one with the reason.
     */
    private void resumeRecoveredDraft() {
        try {
            validateSelection();
            renderStepTwo();
        } catch (IllegalArgumentException changed) {
            renderStepOne();
            activity.alert("Check Payment", changed.getMessage());
        }
    }

    /**
     * Adds an extension from the MIME type when the name has none, using .png for any type not
     * listed. A failure goes to the activity's error handler with a retry of the same path.
     */
    private void download(String path, String filename) {
        activity.api.download(path, new ApiClient.BinaryCallback() {
            @Override public void success(byte[] bytes, String mime) {
                String extension = "application/pdf".equals(mime) ? ".pdf"
                        : "image/webp".equals(mime) ? ".webp" : "image/jpeg".equals(mime) ? ".jpg" : ".png";
                activity.saveDocument(filename.contains(".") ? filename : filename + extension, mime, bytes);
            }
            @Override public void failure(ApiClient.ApiException error) {
                activity.error(error, () -> download(path, filename));
            }
        });
    }

    /**
     * Builds a full-width spinner whose rows wrap to three lines, so long account or course names
     * stay readable; dropdown rows keep a 48dp minimum height.
     */
    private Spinner accountSpinner(LinearLayout parent, List<String> labels, int selected) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View view, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, view, parent);
                text.setTypeface(activity.ui.typeface(400));
                text.setTextSize(15);
                text.setTextColor(Ui.INK);
                text.setSingleLine(false);
                text.setMaxLines(3);
                return text;
            }
            @Override public View getDropDownView(int position, View view, ViewGroup parent) {
                TextView text = (TextView) super.getDropDownView(position, view, parent);
                text.setTypeface(activity.ui.typeface(400));
                text.setTextSize(15);
                text.setTextColor(Ui.INK);
                text.setMinHeight(dp(48));
                text.setSingleLine(false);
                text.setMaxLines(3);
                return text;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setMinimumHeight(dp(48));
        spinner.setPadding(dp(10), dp(2), dp(10), dp(2));
        spinner.setBackground(activity.ui.background(Color.WHITE, 8, true));
        parent.addView(spinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The selection is set after the adapter is attached; an index past the labels is not
        // guarded here, and callers pass positions taken from their own lists.
        spinner.setSelection(selected);
        return spinner;
    }

    /**
     * Turns a radio button into a card: the radio circle is removed, the icon sits above the text,
     * and the selected card gets a soft blue fill with a 2dp navy border instead of 1dp.
     */
    private void styleMethod(RadioButton button, boolean selected, String icon) {
        button.setButtonDrawable(null);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(14);
        button.setTextColor(Ui.NAVY);
        button.setTypeface(activity.ui.typeface(600));
        button.setMinHeight(dp(88));
        button.setMinimumHeight(dp(88));
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setPadding(dp(8), dp(10), dp(8), dp(10));
        button.setCompoundDrawablePadding(dp(8));
        button.setCompoundDrawablesWithIntrinsicBounds(null,
                activity.ui.icon(icon, 22, Ui.NAVY).getDrawable(), null, null);
        GradientDrawable background = activity.ui.background(
                selected ? Ui.SOFT_BLUE : Color.WHITE, 12, true);
        background.setStroke(dp(selected ? 2 : 1), selected ? Ui.NAVY : Ui.BORDER);
        button.setBackground(background);
    }

    /**
     * A step is reached when current is at least its number, and it shows a check once current
     * passes it. With current 2, step 1 shows ✓ and reads "completed", and step 2 shows 2 and
     * reads "current step".
     */
    private void paymentSteps(LinearLayout parent, int current) {
        LinearLayout steps = activity.ui.row();
        steps.setGravity(Gravity.TOP);
        String[] labels = { "Choose Payment", "Upload Proof" };
        for (int i = 0; i < labels.length; i++) {
            boolean reached = current >= i + 1;
            LinearLayout item = activity.ui.column();
            item.setPadding(dp(2), 0, dp(8), 0);
            LinearLayout.LayoutParams itemSize = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) itemSize.leftMargin = dp(10);
            steps.addView(item, itemSize);
            LinearLayout labelRow = activity.ui.row();
            item.addView(labelRow);
            TextView number = activity.ui.text(labelRow,
                    current > i + 1 ? "✓" : String.valueOf(i + 1), 13, true);
            number.setGravity(Gravity.CENTER);
            number.setPadding(0, 0, 0, 0);
            number.setTextColor(reached ? Color.WHITE : Ui.MUTED);
            number.setBackground(activity.ui.background(reached ? Ui.NAVY : Color.rgb(241, 245, 249), 14, false));
            LinearLayout.LayoutParams numberSize = new LinearLayout.LayoutParams(dp(28), dp(28));
            numberSize.rightMargin = dp(7);
            number.setLayoutParams(numberSize);
            TextView label = activity.ui.text(labelRow, labels[i], 13, true);
            label.setTextColor(reached ? Ui.NAVY : Ui.MUTED);
            label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            item.setContentDescription("Step " + (i + 1) + " of 2: "
                    + labels[i] + (current == i + 1 ? ", current step"
                            : current > i + 1 ? ", completed" : ""));
            View underline = new View(activity);
            underline.setBackgroundColor(reached ? Ui.NAVY : Ui.BORDER);
            LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(2));
            line.topMargin = dp(10);
            item.addView(underline, line);
        }
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        size.bottomMargin = dp(20);
        parent.addView(steps, size);
    }

    /**
     * Lays out equal-width label and cents columns; the last value is navy, which is the balance
     * in both callers.
     */
    private void moneyMetrics(LinearLayout parent, String[] labels, long[] values) {
        LinearLayout row = activity.ui.row();
        row.setGravity(Gravity.TOP);
        for (int i = 0; i < labels.length; i++) {
            LinearLayout item = activity.ui.column();
            item.setPadding(dp(5), dp(9), dp(5), dp(9));
            activity.ui.text(item, labels[i], 11, false).setTextColor(Ui.MUTED);
            activity.ui.text(item, PaymentMoney.display(values[i]), 15, true)
                    .setTextColor(i == labels.length - 1 ? Ui.NAVY : Ui.INK);
            row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void amountRow(LinearLayout parent, String label, String amount) {
        LinearLayout row = activity.ui.row();
        row.setGravity(Gravity.TOP);
        TextView title = activity.ui.text(row, label, 14, true);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView value = activity.ui.text(row, amount, 15, true);
        value.setTextColor(Ui.NAVY);
        value.setGravity(Gravity.END);
        LinearLayout.LayoutParams valueSize = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valueSize.leftMargin = dp(12);
        value.setLayoutParams(valueSize);
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Statuses not listed fall back to slate.
     */
    private static String chargeTone(String status) {
        if ("paid".equals(status)) {
            return "green";
        }
        if ("overdue".equals(status)) {
            return "red";
        }
        return "partial".equals(status) ? "amber" : "slate";
    }

    private static String submissionTone(String status) {
        if ("accepted".equals(status) || "approved".equals(status)) {
            return "green";
        }
        if ("reupload_required".equals(status) || "rejected".equals(status)) {
            return "red";
        }
        return "pending".equals(status) || "visit_cashier".equals(status) ? "amber" : "slate";
    }

    /**
     * Converts dp to pixels, rounding; 12 at density 2.0 gives 24.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Passes the full text on every change. onTextChanged also fires on a programmatic setText,
     * which Pay Full Balance depends on.
     */
    private static TextWatcher watcher(Consumer<String> changed) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                changed.accept(text.toString());
            }
            @Override public void afterTextChanged(Editable editable) { }
        };
    }

    /**
     * Walks the whole view tree, so every nested button and field is switched too.
     */
    private static void enableChildren(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) enableChildren(group.getChildAt(i), enabled);
        }
    }

    /**
     * The null-safe helpers turn missing or wrong-typed values into an empty object or array, so
     * chained lookups never return null.
     */
    private static JSONObject object(JSONObject object, String key) {
        JSONObject value = object == null ? null : object.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    private static JSONArray list(JSONObject object, String key) {
        JSONArray value = object == null ? null : object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * JSON null and missing keys both give an empty string; without the isNull check, optString
     * returns the text "null" for a JSON null.
     */
    private static String s(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }

    /**
     * Returns the first non-empty value among the keys, or "Charge".
     */
    private static String first(JSONObject object, String... keys) {
        for (String key : keys) if (!s(object, key).isEmpty()) return s(object, key);
        return "Charge";
    }

    /**
     * Linear match on the "id" field; unlike object(), it returns null when nothing matches.
     */
    private static JSONObject find(JSONArray values, String id) {
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value != null && id.equals(s(value, "id"))) return value;
        }
        return null;
    }

    /**
     * Unparsable server amounts count as zero cents, so a bad value shows 0 instead of failing the
     * screen.
     */
    private static long cents(JSONObject object, String key) {
        try {
            return PaymentMoney.balanceCents(s(object, key));
        } catch (IllegalArgumentException invalid) {
            return 0;
        }
    }

    private static String money(JSONObject object, String key) {
        return PaymentMoney.display(cents(object, key));
    }

    /**
     * Replaces underscores and capitalises only the first letter; "reupload_required" becomes
     * "Reupload required".
     */
    private static String human(String value) {
        if (value.isEmpty()) return "";
        String text = value.replace('_', ' ');
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    /**
     * Gives three statuses fixed wording; any other status goes through human.
     */
    private static String status(String value) {
        switch (value) {
            case "pending": return "Pending Verification";
            case "reupload_required": return "Re-upload Required";
            case "visit_cashier": return "Visit Cashier";
            default: return human(value);
        }
    }

    /**
     * Turns org.json's checked JSONException into an IllegalArgumentException with a fixed
     * message.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); }
        catch (JSONException invalid) {
            throw new IllegalArgumentException("Payment details could not be prepared.");
        }
    }
}
