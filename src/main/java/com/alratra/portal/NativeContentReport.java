/*
 * Adds report links under an assignment or feedback item and runs the report dialog they open.
 * actions validates the batch, type and id target, then reads the item's reporting flags to decide
 * which links to add. Each link calls show, with the author flag set or not. show builds a reason
 * spinner and a description field, holds submission navigation while open, routes Cancel and back
 * through a discard prompt, and posts to /reports. A one-element submitting array is the state
 * shared by the lambdas and callbacks, blocking close, discard and resubmission during the post.
 */
package com.alratra.portal;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contextual native reporting for assignments and posted feedback.
 *
 * <p>Every operation is bound to a live activity and a validated {@code batchId/type/id}
 * target.</p>
 */
final class NativeContentReport {
    private NativeContentReport() {
    }

    static void actions(MainActivity activity, LinearLayout parent, String batchId,
                        String type, JSONObject item) {
        String id = Ui.s(item, "id");
        // An invalid target adds no links at all.
        if (!NativeModerationPolicy.target(type, id, batchId)) {
            return;
        }
        // Feedback items keep their flags under feedbackReporting; every other type uses
        // reporting.
        JSONObject reporting = Ui.object(item, type.equals("feedback")
                ? "feedbackReporting" : "reporting");
        // Content reports default to allowed when the flag is absent, while canReportAuthor
        // defaults to false and also passes through the type-specific author check.
        if (reporting.optBoolean("canReportContent", true)) {
            activity.ui.link(parent, type.equals("feedback") ? "Report Feedback" : "Report Content",
                    () -> show(activity, parent, batchId, type, id, false));
        }
        if (NativeModerationPolicy.author(type, reporting.optBoolean("canReportAuthor"))) {
            activity.ui.link(parent, type.equals("feedback") ? "Report Feedback Author" : "Report Author",
                    () -> show(activity, parent, batchId, type, id, true));
        }
    }

    private static void show(MainActivity activity, View anchor, String batchId, String type,
                             String id, boolean author) {
        // Identity is captured when the dialog opens so responses arriving after an account switch
        // can be told apart.
        String owner = activity.sessions.userId();
        String session = activity.sessions.session().optString("appSessionId");
        BooleanSupplier current = () -> anchor.isAttachedToWindow() && !activity.isDestroyed()
                && NativeModerationPolicy.sameIdentity(owner, session,
                activity.sessions.userId(), activity.sessions.session().optString("appSessionId"));
        if (!current.getAsBoolean()) {
            return;
        }
        // Refuses to open during a submission, because this dialog itself holds submission
        // navigation.
        if (activity.navigationBusy()) {
            activity.alert("Finish Submission First",
                    "Please wait for your current submission to finish, then open the report.");
            return;
        }

        LinearLayout content = activity.ui.column();
        content.setPadding(activity.ui.dp(20), activity.ui.dp(8), activity.ui.dp(20), activity.ui.dp(8));
        activity.ui.subtitle(content, "School staff will review this report. Your classwork and school records stay available.");
        activity.ui.text(content, "Reason", 14, true);
        Spinner categories = new Spinner(activity);
        // keys and labels are parallel by index: the spinner position picks the key sent to the
        // server, and index 0 is the placeholder, so both arrays must keep the same order and
        // length.
        String[] keys = {"", "harassment", "sexual_content", "violence", "privacy", "spam", "other"};
        String[] labels = {"Select a reason", "Harassment, hate or bullying",
                "Sexual or exploitative content", "Threats or violence", "Private information shared",
                "Spam or impersonation", "Other concern"};
        categories.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        categories.setMinimumHeight(activity.ui.dp(48));
        content.addView(categories);
        EditText description = activity.ui.input(content, "What happened?", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        description.setSingleLine(false);
        description.setMinLines(4);
        // The field enforces the 2,000-character maximum; the minimum is left to the check on
        // submit.
        description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2_000)});
        activity.ui.subtitle(content, "Use 10–2,000 characters. Do not include passwords or unrelated private information.");
        // A one-element array lets the lambdas and callbacks share and change the flag.
        boolean[] submitting = {false};
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        LinearLayout frame = activity.ui.column();
        // The scroll area is capped at the smaller of 360dp and 55% of screen height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(activity.ui.dp(360), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55)));
        frame.addView(scroll, params);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(author ? "Report This Author" : "Report Classroom Content")
                .setView(frame)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send Report", null)
                .create();
        // Submission navigation stays held until the report dialog is dismissed.
        Runnable release = activity.holdSubmissionNavigation();
        dialog.setOnDismissListener(ignored -> release.run());
        dialog.setCanceledOnTouchOutside(false);
        // Back and outside taps cannot close silently; the key listener below sends back to close
        // instead.
        dialog.setCancelable(false);
        dialog.show();
        NativeConduct.dismissWhenDetached(anchor, dialog);
        // Closes at once only when the text is blank and the placeholder reason is selected; any
        // draft asks for confirmation first.
        Runnable close = () -> {
            if (submitting[0]) {
                return;
            }
            String draft = description.getText().toString().trim();
            if (draft.isEmpty() && categories.getSelectedItemPosition() == 0) {
                dialog.dismiss();
            } else {
                new AlertDialog.Builder(activity).setTitle("Discard report?")
                        .setMessage("Your report has not been submitted.")
                        .setNegativeButton("Keep Editing", null)
                        .setPositiveButton("Discard", (confirm, which) -> {
                            // Re-checks submitting because Send may have been pressed while the
                            // confirmation was open.
                            if (!submitting[0]) dialog.dismiss();
                        })
                        .show();
            }
        };
        // Replacing the Cancel listener stops the automatic dismiss so close can decide.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> close.run());
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            // Only the key-up of back is handled, so one press runs close once.
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            close.run();
            return true;
        });

        Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        submit.setOnClickListener(view -> {
            if (submitting[0] || !current.getAsBoolean()) {
                return;
            }
            // An empty key or short text is rejected here before any controls are locked.
            String reason = keys[categories.getSelectedItemPosition()];
            String body = description.getText().toString().trim();
            if (!NativeModerationPolicy.report(reason, body)) {
                activity.alert("Complete report", "Select a reason and describe the concern using 10–2,000 characters.");
                return;
            }
            submitting[0] = true;
            submit.setEnabled(false);
            submit.setText("Sending…");
            categories.setEnabled(false);
            description.setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            JSONObject payload = Ui.json("batchId", batchId, "targetType", type, "targetId", id,
                    "reason", reason, "details", body);
            try {
                payload.put("reportAuthor", author);
            } catch (JSONException ignored) {
            }
            activity.api.post("/reports", payload, new ApiClient.Callback() {
                @Override
                public void success(JSONObject result) {
                    // A response for a different identity is ignored entirely.
                    if (!NativeModerationPolicy.sameIdentity(owner, session,
                            activity.sessions.userId(), activity.sessions.session().optString("appSessionId"))) {
                        return;
                    }
                    JSONObject accepted = Ui.object(result, "report");
                    // A success still counts as failure unless it has a report id and a status
                    // that received accepts; the synthetic error reuses failure to restore the
                    // form.
                    if (!NativeModerationPolicy.received(Ui.s(accepted, "status"))
                            || Ui.s(accepted, "id").isEmpty()) {
                        failure(new ApiClient.ApiException(0, "INVALID_RESPONSE",
                                "The school could not confirm receipt of this report."));
                        return;
                    }
                    submitting[0] = false;
                    // The dialog closes either way, but the confirmation alert appears only while
                    // the screen and identity are current.
                    if (!current.getAsBoolean()) {
                        dialog.dismiss();
                        return;
                    }
                    dialog.dismiss();
                    activity.alert("Report Submitted", "School staff will review your report. Your academic records have not been changed.");
                }

                @Override
                public void failure(ApiClient.ApiException error) {
                    if (!NativeModerationPolicy.sameIdentity(owner, session,
                            activity.sessions.userId(), activity.sessions.session().optString("appSessionId"))) {
                        return;
                    }
                    // The flag is cleared before the current check so a later Send is allowed even
                    // if nothing is shown.
                    submitting[0] = false;
                    if (!current.getAsBoolean()) return;
                    // Restores every control that was locked on submit, keeping the entered reason
                    // and text.
                    submit.setEnabled(true);
                    submit.setText("Send Report");
                    categories.setEnabled(true);
                    description.setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    activity.alert("Report Not Confirmed", error.getMessage() + " Your report text has been kept.");
                }
            });
        });
    }

}
