/*
 * Runs a three-step student enrollment flow: course and profile review, then transfer details
 * against a school receiving account, then receipt and supporting-document uploads, ending in one
 * multipart submission. show() loads the profile and finance data, then each render method
 * rebuilds the whole screen from the instance fields it shares with the others. Those fields carry
 * the form between steps and across reloads. Validation runs when moving to the documents step and
 * again before review and submit. The busy flag blocks new file picks, reviews and submits while
 * an upload is in flight.
 */
package com.alratra.portal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudentEnrollmentScreens {
    /**
     * applicationId is generated once per instance, so every submit retry from the same screen
     * object sends the same value.
     */
    private final MainActivity activity; private final String applicationId = UUID.randomUUID().toString();
    /**
     * Keyed by the field names in REQUIREMENTS; at most one attachment per field, and insertion
     * order is kept so uploads follow the order the files were added.
     */
    private final Map<String, Attachment> documents = new LinkedHashMap<>();
    /**
     * channels holds the payment accounts from the finance response; course and profile are
     * replaced wholesale on every show() call.
     */
    private JSONObject course = new JSONObject(), profile = new JSONObject(); private JSONArray channels = new JSONArray();
    /**
     * Empty strings mean "not set yet"; show() fills amount, paymentDate and the channel only when
     * they are still empty, so values typed earlier survive a reload.
     */
    private String channelId = "", method = "gcash", applicationType = "training", schedule = "", amount = "", reference = "", paymentDate = "", today = "";
    /**
     * True from the start of an upload until its callback runs.
     */
    private boolean busy;
    /**
     * The required receipt, kept apart from documents so the "at least one supporting document"
     * rule and the combined-size check can treat it separately.
     */
    private Attachment proof = null;
    // Per-file limit and the combined limit for the receipt plus all supporting documents.
    private static final long FILE_LIMIT = 3L * 1024 * 1024, FILES_LIMIT = 3_980_000L;
    /**
     * Each row is {upload field name, label shown on screen}; the first element also keys the
     * documents map.
     */
    private static final String[][] REQUIREMENTS = {
        {"birth_certificate_file", "Birth certificate"}, {"valid_id_file", "Valid ID"}, {"school_record_file", "School record"}, {"guardian_document_file", "Guardian document"}, {"other_attachment_file", "Other supporting document"}
    };

    public StudentEnrollmentScreens(MainActivity activity) { this.activity = activity; }

    /**
     * The two loads are nested so finance data is read only after the profile arrives, and
     * renderCourse runs only once both are in place.
     */
    public void show(JSONObject selectedCourse) {
        course = selectedCourse;
        // A course without an id cannot be submitted, so the flow stops before any network call.
        if (Ui.s(course, "id").isEmpty()) { activity.alert("Select a course", "Refresh the course list and select a course."); return; }
        activity.load("New enrollment", "/student/profile", data -> {
            profile = data;
            activity.load("New enrollment", "/student/finance", finance -> {
                channels = Ui.array(finance, "paymentChannels");
                today = Ui.s(finance, "today");
                // Falls back to the device clock in the Asia/Manila zone when the server sends no
                // date; today later bounds the payment date.
                if (today.isEmpty()) today = LocalDate.now(ZoneId.of("Asia/Manila")).toString();
                if (paymentDate.isEmpty()) paymentDate = today;
                // Defaults the amount to the downpayment, falling back to the total fee when the
                // downpayment is missing, zero or above the total. Example: total 1500000 cents
                // with downpayment 2000000 cents gives 1500000. With both at zero, amount stays
                // empty.
                if (amount.isEmpty()) {
                    long downpayment = cents(course, "downpayment_amount");
                    if (downpayment <= 0 || downpayment > cents(course, "total_fee")) downpayment = cents(course, "total_fee");
                    amount = downpayment > 0 ? PaymentMoney.decimal(downpayment) : "";
                }
                // Keeps the previously chosen account if it still exists; otherwise the first
                // channel is used and its method replaces the current one.
                JSONObject selected = findChannel(channelId);
                if (selected == null && channels.length() > 0) selected = channels.optJSONObject(0);
                if (selected != null) { channelId = Ui.s(selected, "id"); method = Ui.s(selected, "method"); }
                renderCourse();
            });
        });
    }

    /**
     * Step 1. The profile, fee and channel checks return before the application form is added, so
     * without them there is no button to move on.
     */
    private void renderCourse() {
        LinearLayout page = activity.screen("Student Enrollment");
        enrollmentSteps(page, 1);
        LinearLayout courseCard = activity.ui.section(page, "Selected Course", "book");
        activity.ui.text(courseCard, Ui.s(course, "code"), 12, true).setTextColor(Ui.NAVY);
        activity.ui.text(courseCard, Ui.s(course, "name"), 20, true);
        activity.ui.subtitle(courseCard, course.optInt("duration_months", 0) + " month(s)");
        feeSummary(courseCard);
        LinearLayout profileCard = activity.ui.section(page, "Review Profile", "user");
        JSONObject details = Ui.object(profile, "profile");
        activity.ui.text(profileCard, (Ui.s(details, "first_name") + " " + Ui.s(details, "last_name")).trim(), 18, true);
        activity.ui.kv(profileCard, "Mobile Number", Ui.s(details, "mobile_no"));
        activity.ui.kv(profileCard, "Address", Ui.s(details, "address_line"));
        activity.ui.link(profileCard, "Edit Profile", () -> activity.navigate("profile"));
        // All four fields must be non-empty; a blank surname alone stops enrollment here.
        boolean profileComplete = !Ui.s(details, "first_name").isEmpty()
            && !Ui.s(details, "last_name").isEmpty()
            && !Ui.s(details, "mobile_no").isEmpty()
            && !Ui.s(details, "address_line").isEmpty();
        if (!profileComplete) {
            activity.ui.text(page, "Complete your name, mobile number and street address in your profile before enrolling.", 15, true);
            return;
        }
        // A course with no fee, or an empty fee string (cents returns 0), cannot be enrolled
        // online.
        if (cents(course, "total_fee") <= 0) {
            activity.ui.text(page, "Please contact the registrar to enroll in this course.", 15, true); return;
        }
        if (channels.length() == 0) {
            activity.ui.text(page, "Online enrollment payment accounts are unavailable. Please contact the cashier.", 15, true); return;
        }
        LinearLayout applicationCard = activity.ui.section(page, "Select Application", "clipboard");
        activity.ui.text(applicationCard, "Application Type", 14, true);
        Spinner typeSpinner = new Spinner(activity);
        styleSpinner(typeSpinner); typeSpinner.setContentDescription("Application Type");
        typeSpinner.setAdapter(spinnerAdapter(Arrays.asList("Enrollment", "Assessment Only")));
        // Position 1 maps to "assessment_only" and anything else to "training", matching the
        // listener below.
        typeSpinner.setSelection(applicationType.equals("assessment_only") ? 1 : 0);
        applicationCard.addView(typeSpinner);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners report the initial selection once laid out, so the equality check keeps
                // that first callback from marking the form dirty.
                String selected = position == 1 ? "assessment_only" : "training";
                if (!selected.equals(applicationType)) { applicationType = selected; activity.setDirty(true); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        activity.ui.space(applicationCard, 12);
        EditText scheduleText = activity.ui.input(applicationCard, "Preferred Schedule (optional)", schedule, InputType.TYPE_CLASS_TEXT);
        // Limits the preferred schedule to 500 characters as it is typed.
        scheduleText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        scheduleText.addTextChangedListener(NativeForm.watch(() -> { schedule = scheduleText.getText().toString(); activity.setDirty(true); }));
        activity.ui.subtitle(applicationCard, "The registrar will confirm your batch and schedule after review.");
        // Marks the form dirty even if nothing was edited, since the user has now started the
        // flow.
        activity.ui.button(page, "Continue to Payment Details", () -> { activity.setDirty(true); renderPayment(); });
    }

    /**
     * Step 2. Changing the method or the account calls this method again, rebuilding the page from
     * method and channelId.
     */
    private void renderPayment() {
        LinearLayout page = activity.screen("Student Enrollment");
        enrollmentSteps(page, 2);
        LinearLayout paymentCard = activity.ui.section(page, "Enrollment Downpayment", "wallet");
        activity.ui.subtitle(paymentCard, "Transfer to a school bank or GCash account, then attach the receipt. Staff must verify the payment before it is credited toward tuition.");
        RadioGroup methodGroup = new RadioGroup(activity);
        methodGroup.setOrientation(LinearLayout.HORIZONTAL);
        Map<Integer, String> methodsById = new LinkedHashMap<>();
        // Both methods are always shown; a method with no matching channel is disabled and dimmed
        // to 40% opacity.
        for (String value : new String[]{"gcash", "bank_transfer"}) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            String label = value.equals("gcash") ? "GCash" : "Bank Transfer";
            button.setText(label); styleMethod(button, value.equals(method), value.equals("gcash") ? "phone" : "bank");
            button.setEnabled(hasMethod(value)); button.setAlpha(hasMethod(value) ? 1 : 0.4f);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only buttons after the first get a left gap, so the two buttons share the row width
            // evenly.
            if (!methodsById.isEmpty()) layout.leftMargin = activity.ui.dp(12);
            methodGroup.addView(button, layout); methodsById.put(button.getId(), value);
            // check() runs before the listener is attached, so the initial selection does not
            // trigger a re-render.
            if (value.equals(method)) methodGroup.check(button.getId());
        }
        paymentCard.addView(methodGroup);
        activity.ui.space(paymentCard, 12);
        methodGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String selectedMethod = methodsById.get(checkedId);
            if (selectedMethod != null && !selectedMethod.equals(method)) {
                // Clearing channelId makes the rebuilt page fall back to the first account of the
                // new method.
                method = selectedMethod; channelId = ""; activity.setDirty(true); renderPayment();
            }
        });
        List<JSONObject> matchingChannels = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        int selectedIndex = 0;
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel == null || !Ui.s(channel, "method").equals(method)) continue;
            // selectedIndex indexes matchingChannels, not channels. It stays 0 when channelId is
            // empty or belongs to another method.
            if (Ui.s(channel, "id").equals(channelId)) selectedIndex = matchingChannels.size();
            matchingChannels.add(channel); labels.add(Ui.s(channel, "name"));
        }
        // Returning here leaves out the continue button, so the user cannot go on without an
        // account for this method.
        if (matchingChannels.isEmpty()) { activity.ui.subtitle(paymentCard, "No school account is available for this method."); return; }
        // Writes the resolved account back, so a stale or empty channelId becomes the first
        // matching account's id.
        channelId = Ui.s(matchingChannels.get(selectedIndex), "id");
        activity.ui.text(paymentCard, "Receiving Account", 14, true);
        Spinner channelSpinner = new Spinner(activity);
        styleSpinner(channelSpinner); channelSpinner.setContentDescription("Receiving Account");
        channelSpinner.setAdapter(spinnerAdapter(labels));
        channelSpinner.setSelection(selectedIndex);
        paymentCard.addView(channelSpinner);
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes matchingChannels, which lines up with labels because both lists
                // are filled together.
                String selected = Ui.s(matchingChannels.get(position), "id");
                // Re-renders only on a real change; the spinner's initial callback reports the
                // account already in channelId and is ignored.
                if (!selected.equals(channelId)) { channelId = selected; activity.setDirty(true); renderPayment(); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        JSONObject selectedAccount = findChannel(channelId);
        LinearLayout details = activity.ui.section(page, Ui.s(selectedAccount, "name"), "bank");
        activity.ui.badge(details, method.equals("gcash") ? "GCash" : "Bank Transfer", "slate");
        // The QR is fetched from a path built from the channel id and is only requested when the
        // channel advertises a qrUrl.
        if (!Ui.s(selectedAccount, "qrUrl").isEmpty()) {
            String qrPath = "/student/payment-channels/" + channelId + "/qr";
            ImageView qrView = new ImageView(activity); qrView.setContentDescription("School receiving account QR code");
            qrView.setAdjustViewBounds(true); qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            details.addView(qrView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.ui.dp(240)));
            activity.loadImage(qrPath, qrView);
            activity.ui.secondary(details, "Download QR Code", () -> downloadQr(qrPath));
        }
        activity.ui.text(details, Ui.s(selectedAccount, "account_name"), 16, true).setGravity(Gravity.CENTER);
        activity.ui.text(details, Ui.s(selectedAccount, "account_number"), 16, false).setGravity(Gravity.CENTER);
        if (!Ui.s(selectedAccount, "instructions").isEmpty()) {
            activity.ui.subtitle(details, Ui.s(selectedAccount, "instructions")).setGravity(Gravity.CENTER);
        }
        LinearLayout transferCard = activity.ui.section(page, "Transfer Details", "file");
        EditText amountText = activity.ui.input(transferCard, "Amount Transferred (PHP)", amount, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Caps the amount text at 13 characters; parsing and range checks happen later through
        // PaymentMoney and validatePayment.
        amountText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
        amountText.addTextChangedListener(NativeForm.watch(() -> { amount = amountText.getText().toString(); activity.setDirty(true); }));
        EditText referenceText = activity.ui.input(transferCard, "Transfer Reference Number", reference, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        referenceText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        referenceText.addTextChangedListener(NativeForm.watch(() -> { reference = referenceText.getText().toString(); activity.setDirty(true); }));
        activity.ui.text(transferCard, "Payment Date", 14, true);
        // The button is created with a no-op action and its click listener is replaced next,
        // because the picker callback needs the Button reference to update its label.
        Button dateButton = activity.ui.secondary(transferCard, paymentDate, () -> {});
        dateButton.setContentDescription("Payment Date " + paymentDate);
        dateButton.setOnClickListener(v -> chooseDate(dateButton));
        activity.ui.button(page, "Continue to Documents", () -> {
            // renderEvidence runs only if validatePayment throws nothing; its message is shown as
            // the alert body.
            try { validatePayment(); renderEvidence(); }
            catch (IllegalArgumentException error) { activity.alert("Check transfer details", error.getMessage()); }
        });
        activity.ui.secondary(page, "Back to Course Details", this::renderCourse);
    }

    /**
     * Step 3 shows read-only values from the earlier steps, then one attachment slot for the
     * receipt and one slot per REQUIREMENTS row.
     */
    private void renderEvidence() {
        LinearLayout page = activity.screen("Student Enrollment");
        enrollmentSteps(page, 3);
        LinearLayout reviewCard = activity.ui.section(page, "Review Details", "clipboard");
        activity.ui.text(reviewCard, Ui.s(course, "name"), 20, true);
        activity.ui.badge(reviewCard, applicationType.equals("assessment_only") ? "Assessment Only" : "Enrollment", "navy");
        feeSummary(reviewCard);
        activity.ui.divider(reviewCard);
        activity.ui.kv(reviewCard, "Receiving Account", Ui.s(findChannel(channelId), "name"));
        // The amount is re-parsed from the typed text for display, so the review shows the value
        // that would be submitted.
        activity.ui.kv(reviewCard, "Amount Transferred", PaymentMoney.display(PaymentMoney.positiveCents(amount)));
        activity.ui.kv(reviewCard, "Reference Number", reference);
        activity.ui.kv(reviewCard, "Payment Date", paymentDate);
        if (!schedule.trim().isEmpty()) activity.ui.kv(reviewCard, "Preferred Schedule", schedule.trim());
        LinearLayout proofCard = activity.ui.section(page, "Proof of Payment", "upload");
        activity.ui.badge(proofCard, "Required", "navy");
        // Passing true marks the receipt slot, which writes to proof rather than the documents
        // map.
        attachmentField(proofCard, "proof_file", "GCash / Bank Transfer Receipt", proof, true);
        LinearLayout documentsCard = activity.ui.section(page, "Supporting Documents", "file");
        activity.ui.subtitle(documentsCard, "Upload at least one document. The registrar will request additional or physical documents through Requirements.");
        for (int i = 0; i < REQUIREMENTS.length; i++) {
            if (i > 0) activity.ui.divider(documentsCard);
            attachmentField(documentsCard, REQUIREMENTS[i][0], REQUIREMENTS[i][1], documents.get(REQUIREMENTS[i][0]), false);
        }
        activity.ui.subtitle(documentsCard, "JPG, PNG, WebP or PDF · 3 MB per file · 4 MB combined with the receipt.");
        activity.ui.subtitle(page, "The transfer remains pending verification. The registrar will confirm enrollment and batch placement after review.");
        activity.ui.button(page, "Review Enrollment", () -> review(page));
        activity.ui.secondary(page, "Back to Transfer Details", this::renderPayment);
    }

    /**
     * Builds one upload slot whose status text and buttons are updated in place, without
     * re-rendering the page. required picks the target: true writes proof, false writes documents
     * under field.
     */
    private void attachmentField(
        LinearLayout card, String field, String label, Attachment value, boolean required
    ) {
        activity.ui.text(card, label, 15, true);
        TextView status = activity.ui.subtitle(card, value == null ? "No file attached" : value.name);
        Button attach = activity.ui.secondary(card, value == null ? "Take Photo or Choose File" : "Replace File", () -> {});
        Button remove = activity.ui.link(card, "Remove File", () -> {});
        remove.setVisibility(value == null ? View.GONE : View.VISIBLE);
        remove.setOnClickListener(v -> {
            // Removing needs no size check because it can only lower the combined total.
            if (required) proof = null; else documents.remove(field);
            activity.setDirty(true); status.setText("No file attached");
            attach.setText("Take Photo or Choose File"); remove.setVisibility(View.GONE);
        });
        attach.setOnClickListener(v -> chooseFile(label, selected -> {
            try {
                validateAttachment(selected);
                // Adds the new file to everything it would sit beside, leaving out the file it
                // replaces. For the receipt slot, the old receipt is skipped and all documents are
                // added. For a document slot, the receipt and the other documents are added.
                // Example: receipt 1500000 bytes, replacing a 1000000-byte document with 2000000
                // bytes gives 3500000, under FILES_LIMIT, so it is accepted.
                long combined = selected.size + (required || proof == null ? 0 : proof.size);
                for (Map.Entry<String, Attachment> entry : documents.entrySet()) {
                    if (!entry.getKey().equals(field)) combined += entry.getValue().size;
                }
                if (combined > FILES_LIMIT) throw new IllegalArgumentException("Keep all files below 4 MB combined. Use smaller photos or PDFs.");
                // State changes only after both the per-file and combined checks pass, so a
                // rejected file leaves the previous attachment in place.
                if (required) proof = selected; else documents.put(field, selected);
                activity.setDirty(true); status.setText(selected.name);
                attach.setText("Replace File"); remove.setVisibility(View.VISIBLE);
            } catch (IllegalArgumentException error) { activity.alert("Check attachment", error.getMessage()); }
        }));
    }

    private void chooseFile(String title, Consumer<Attachment> callback) {
        // Ignored during an upload so the attachment set cannot change while it is being sent.
        if (busy) return;
        new AlertDialog.Builder(activity).setTitle(title).setItems(
            new String[]{"Take a photo", "Choose photo or PDF"},
            (dialog, which) -> {
                // Item 0 is the camera; any other choice opens a picker limited to the same four
                // MIME types that validateAttachment accepts.
                if (which == 0) activity.capturePhoto(callback);
                else activity.chooseAttachment(
                    new String[]{"image/jpeg", "image/png", "image/webp", "application/pdf"}, callback);
            }
        ).show();
    }

    /**
     * Runs the full validation first, so proof is non-null when its name is read below; the dialog
     * only summarises, and submission starts from its positive button.
     */
    private void review(LinearLayout page) {
        if (busy) return;
        try { validateAll(); } catch (IllegalArgumentException error) { activity.alert("Review enrollment", error.getMessage()); return; }
        JSONObject account = findChannel(channelId);
        StringBuilder message = new StringBuilder(Ui.s(course, "name"));
        message.append("\n\nApplication: ").append(applicationType.equals("assessment_only") ? "Assessment Only" : "Enrollment");
        if (!schedule.trim().isEmpty()) message.append("\nPreferred schedule: ").append(schedule.trim());
        message.append("\n\nReceiving account: ").append(Ui.s(account, "name"));
        message.append("\nAmount: ").append(PaymentMoney.display(PaymentMoney.positiveCents(amount)));
        message.append("\nReference: ").append(reference.trim()).append("\nDate: ").append(paymentDate);
        // Only the count of supporting documents is listed, not their names.
        message.append("\n\nProof: ").append(proof.name).append("\nSupporting documents: ").append(documents.size());
        message.append("\n\nSubmit these details to finance and the registrar for review?");
        new AlertDialog.Builder(activity).setTitle("Review Enrollment").setMessage(message.toString())
            .setNegativeButton("Edit Details", null)
            .setPositiveButton("Submit Enrollment", (dialog, which) -> submit(page)).show();
    }

    /**
     * Repeats validateAll so it holds its own preconditions and does not rely on review having run
     * first.
     */
    private void submit(LinearLayout page) {
        if (busy) return;
        try { validateAll(); } catch (IllegalArgumentException error) { activity.alert("Check enrollment", error.getMessage()); return; }
        JSONObject fields = Ui.json(
            "application_id", applicationId,
            "course_id", Ui.s(course, "id"),
            "channel_id", channelId,
            "payment_amount", PaymentMoney.decimal(PaymentMoney.positiveCents(amount)),
            "reference_no", reference.trim(),
            "payment_date", paymentDate,
            "preferred_schedule", schedule.trim(),
            "application_type", applicationType
        );
        // Copies the documents map so adding proof_file does not put the receipt into documents;
        // the receipt goes last in upload order.
        Map<String, Attachment> files = new LinkedHashMap<>(documents);
        files.put("proof_file", proof);
        // Sets the flag, notifies the activity and disables every view on the page before the
        // request starts; each callback path clears the first two.
        busy = true; activity.setSubmissionInFlight(true); enableChildren(page, false);
        activity.api.uploadFiles("/student/enrollments", fields, files, new ApiClient.Callback() {
            @Override public void success(JSONObject data) {
                // Dirty is cleared only on success, so a failed upload still counts as unsaved
                // work.
                busy = false; activity.setSubmissionInFlight(false); activity.setDirty(false);
                // If the user has left the page, the flags are still reset but no dialog is shown.
                if (!page.isAttachedToWindow()) return;
                new AlertDialog.Builder(activity).setTitle("Enrollment Submitted")
                    .setMessage("Your application and transfer proof were submitted. Finance and the registrar will review them. We will notify you of updates and any missing requirements.")
                    .setCancelable(false)
                    .setPositiveButton("View My Dashboard", (dialog, which) -> activity.navigate("home")).show();
            }
            @Override public void failure(ApiClient.ApiException error) {
                // Views are re-enabled only while the page is still on screen. A 401 goes to the
                // activity's error handler with show(course) as the retry, which reloads profile
                // and finance but keeps the typed values and attachments.
                busy = false; activity.setSubmissionInFlight(false); if (!page.isAttachedToWindow()) return; enableChildren(page, true);
                if (error.status == 401) activity.error(error, () -> show(course));
                else activity.alert("Submission not confirmed", error.getMessage() + " Your form and attachments are still here. Check your dashboard before retrying if the connection was interrupted.");
            }
        });
    }

    /**
     * Enforces the rules for leaving step 2 and reports the first failure as an
     * IllegalArgumentException message.
     */
    private void validatePayment() {
        JSONObject account = findChannel(channelId);
        // Guards against an account that no longer exists or whose method differs from the
        // selected one.
        if (account == null || !Ui.s(account, "method").equals(method)) throw new IllegalArgumentException("Choose a school receiving account.");
        long paid = PaymentMoney.positiveCents(amount);
        // Only an upper bound is checked here; the amount may be below the downpayment.
        if (paid > cents(course, "total_fee")) throw new IllegalArgumentException("The transfer amount cannot exceed this course's total fee.");
        if (reference.trim().length() < 3 || reference.trim().length() > 100) throw new IllegalArgumentException("Enter a transfer reference number of 3 to 100 characters.");
        // Both the bounds check and any parse failure of paymentDate or today end in the same
        // catch, which swaps the message-less exception for a readable one.
        try { LocalDate chosen = LocalDate.parse(paymentDate); if (chosen.isBefore(LocalDate.of(2000,1,1)) || chosen.isAfter(LocalDate.parse(today)))throw new IllegalArgumentException(); }
        catch (RuntimeException error) { throw new IllegalArgumentException("Choose a valid transfer date on or before today."); }
    }

    /**
     * The order sets which message the user sees: payment rules, then the receipt, then at least
     * one document, then per-file checks, then the combined size.
     */
    private void validateAll() {
        validatePayment();
        if (proof == null) throw new IllegalArgumentException("Attach the transfer receipt.");
        if (documents.isEmpty()) throw new IllegalArgumentException("Attach at least one supporting registrar document.");
        validateAttachment(proof); long combined = proof.size;
        // Every file is checked again here, not only when it was attached.
        for (Attachment value : documents.values()) { validateAttachment(value); combined += value.size; }
        if (combined > FILES_LIMIT) throw new IllegalArgumentException("Keep all files below 4 MB combined. Choose smaller photos or PDFs.");
    }

    private void validateAttachment(Attachment value) {
        // A null attachment or one with zero or unknown size fails here before any size or type
        // check.
        if (value == null || value.size <= 0) throw new IllegalArgumentException("Choose a non-empty file with a known size.");
        if (value.size > FILE_LIMIT) throw new IllegalArgumentException("Each photo or PDF must be 3 MB or smaller.");
        // A missing MIME type becomes an empty string and fails the type check; comparison ignores
        // case via Locale.ROOT.
        String mime = value.mime == null ? "" : value.mime.toLowerCase(Locale.ROOT);
        if (!mime.equals("image/jpeg") && !mime.equals("image/png") && !mime.equals("image/webp") && !mime.equals("application/pdf")) throw new IllegalArgumentException("Choose a JPG, PNG, WebP or PDF document.");
    }

    private void chooseDate(Button target) {
        LocalDate value;
        // An unparsable paymentDate opens the picker on the current Asia/Manila date rather than
        // failing.
        try { value = LocalDate.parse(paymentDate); } catch (RuntimeException ignored) { value = LocalDate.now(ZoneId.of("Asia/Manila")); }
        DatePickerDialog picker = new DatePickerDialog(activity, (view, year, month, day) -> {
            // DatePicker months run from 0, hence month + 1 here and getMonthValue() - 1 below.
            paymentDate = LocalDate.of(year, month + 1, day).toString(); target.setText(paymentDate); activity.setDirty(true);
        }, value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth());
        // Picker limits use start of day in the device zone, matching the fixed lower bound and
        // the today bound in validatePayment.
        picker.getDatePicker().setMinDate(LocalDate.of(2000,1,1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        picker.getDatePicker().setMaxDate(LocalDate.parse(today).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        picker.show();
    }

    private void downloadQr(String path) {
        activity.api.download(path, new ApiClient.BinaryCallback() {
            // The file extension comes from the response MIME type: png or webp when named,
            // otherwise .jpg.
            @Override public void success(byte[] bytes, String mime) { activity.saveDocument("Northwind-Enrollment-Payment-QR" + (mime.contains("png") ? ".png" : mime.contains("webp") ? ".webp" : ".jpg"), mime, bytes); }
            @Override public void failure(ApiClient.ApiException error) { activity.alert("QR unavailable", error.getMessage()); }
        });
    }

    /**
     * current is the 1-based active step. Steps before it are labelled complete and the active one
     * is highlighted. Example: current 2 gives "✓ Complete", then highlighted "Step 2", then "Step
     * 3".
     */
    private void enrollmentSteps(LinearLayout parent, int current) {
        LinearLayout header = activity.ui.card(parent); header.setBackground(activity.ui.background(Ui.NAVY, 12, false));
        activity.ui.text(header, "Northwind Enrollment", 12, true).setTextColor(Color.rgb(203, 220, 238));
        activity.ui.text(header, Ui.s(course, "name"), 20, true).setTextColor(Color.WHITE);
        LinearLayout steps = activity.ui.row(); steps.setGravity(Gravity.TOP);
        String[] labels = {"Course & Profile", "Payment Details", "Documents & Review"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout step = activity.ui.column(); step.setPadding(activity.ui.dp(6), activity.ui.dp(9), activity.ui.dp(6), activity.ui.dp(9));
            boolean active = current == i + 1;
            step.setBackground(activity.ui.background(active ? Color.rgb(47, 81, 119) : Ui.NAVY, 8, false));
            TextView number = activity.ui.text(step, current > i + 1 ? "✓ Complete" : "Step " + (i + 1), 11, false);
            number.setTextColor(Color.rgb(203, 220, 238));
            TextView title = activity.ui.text(step, labels[i], 12, true); title.setTextColor(Color.WHITE);
            // The content description carries the step's state for screen readers, since that
            // state is otherwise shown only by colour and text.
            step.setContentDescription("Step " + (i + 1) + " of 3: " + labels[i] + (active ? ", current step" : current > i + 1 ? ", completed" : ""));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) layout.leftMargin = activity.ui.dp(6);
            steps.addView(step, layout);
        }
        activity.ui.space(header, 8); header.addView(steps, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the course's raw total and downpayment values, without the clamping show() applies to
     * the default amount.
     */
    private void feeSummary(LinearLayout parent) {
        LinearLayout rowLayout = activity.ui.row(); rowLayout.setGravity(Gravity.TOP);
        String[] labels = {"Total Fee", "Downpayment"};
        String[] values = {PaymentMoney.display(cents(course, "total_fee")), PaymentMoney.display(cents(course, "downpayment_amount"))};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout item = activity.ui.column(); item.setPadding(activity.ui.dp(10), activity.ui.dp(10), activity.ui.dp(10), activity.ui.dp(10));
            item.setBackground(activity.ui.background(Color.rgb(248, 250, 252), 8, true));
            activity.ui.text(item, labels[i], 12, false).setTextColor(Ui.MUTED); activity.ui.text(item, values[i], 16, true).setTextColor(Ui.NAVY);
            // Equal weights split the row in half; only the second tile gets a left margin.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if (i > 0) layout.leftMargin = activity.ui.dp(10); rowLayout.addView(item, layout);
        }
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.topMargin = activity.ui.dp(10); parent.addView(rowLayout, layout);
    }

    /**
     * A 48dp minimum height keeps the spinner a usable touch target.
     */
    private void styleSpinner(Spinner spinner) {
        spinner.setMinimumHeight(activity.ui.dp(48));
        spinner.setPadding(activity.ui.dp(10), activity.ui.dp(2), activity.ui.dp(10), activity.ui.dp(2));
        spinner.setBackground(activity.ui.background(Color.WHITE, 8, true));
    }

    /**
     * Both the closed view and the dropdown rows allow up to three lines, so long account names
     * wrap instead of being cut.
     */
    private ArrayAdapter<String> spinnerAdapter(List<String> labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTypeface(activity.ui.typeface(400)); view.setTextSize(15); view.setTextColor(Ui.INK);
                view.setSingleLine(false); view.setMaxLines(3);
                return view;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTypeface(activity.ui.typeface(400)); view.setTextSize(15); view.setTextColor(Ui.INK);
                view.setMinHeight(activity.ui.dp(48)); view.setSingleLine(false); view.setMaxLines(3);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Removes the radio circle and draws a card instead. The selected style is fixed at creation,
     * which is why a method change rebuilds the page through renderPayment.
     */
    private void styleMethod(RadioButton button, boolean selected, String icon) {
        button.setButtonDrawable(null); button.setGravity(Gravity.CENTER);
        button.setTextSize(14); button.setTextColor(Ui.NAVY); button.setTypeface(activity.ui.typeface(600));
        // Both minimum-height setters are called because TextView and View keep separate minimums.
        button.setMinHeight(activity.ui.dp(88)); button.setMinimumHeight(activity.ui.dp(88)); button.setBackgroundTintList(null); button.setStateListAnimator(null);
        button.setPadding(activity.ui.dp(8), activity.ui.dp(10), activity.ui.dp(8), activity.ui.dp(10)); button.setCompoundDrawablePadding(activity.ui.dp(8));
        button.setCompoundDrawablesWithIntrinsicBounds(null, activity.ui.icon(icon, 22, Ui.NAVY).getDrawable(), null, null);
        GradientDrawable background = activity.ui.background(selected ? Ui.SOFT_BLUE : Color.WHITE, 12, true);
        background.setStroke(activity.ui.dp(selected ? 2 : 1), selected ? Ui.NAVY : Ui.BORDER);
        button.setBackground(background);
    }

    private boolean hasMethod(String value) {
        // Returns true if at least one channel uses the method; this decides whether that method's
        // button is enabled.
        for (int i = 0; i < channels.length(); i++) if (value.equals(Ui.s(channels.optJSONObject(i), "method"))) return true;
        return false;
    }
    private JSONObject findChannel(String id) {
        // Returns the first channel whose id matches, or null when none does, including when
        // channels is empty.
        for (int i = 0; i < channels.length(); i++) { JSONObject channel = channels.optJSONObject(i); if (channel != null && id.equals(Ui.s(channel, "id"))) return channel; }
        return null;
    }
    /**
     * An empty value becomes 0 cents; any other text is converted by PaymentMoney.balanceCents.
     */
    private long cents(JSONObject owner, String key) { String value = Ui.s(owner, key); return value.isEmpty() ? 0 : PaymentMoney.balanceCents(value); }
    /**
     * Walks the view tree depth-first so every nested button and input is switched, not only the
     * page container.
     */
    private void enableChildren(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) enableChildren(((ViewGroup) view).getChildAt(i), enabled);
    }
}
