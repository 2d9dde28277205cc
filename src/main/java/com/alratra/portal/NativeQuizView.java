/*
 * Builds the answering screen for one quiz attempt inside the given root: an optional countdown,
 * one input per question, and a Submit button that collects the answers, asks for confirmation and
 * posts them with the attempt id to path + "/answers". The user id and appSessionId are captured
 * when the screen is built, and current also requires the root to be attached, the activity's
 * route to still be this quiz and the activity to be alive; the timer and the submit steps check
 * it before acting. ids, answers and required share one index per kept question, while controls
 * holds every input and the button so they can be locked together during a post. The activity's
 * dirty and in-flight flags follow the student's edits and submissions.
 */
package com.alratra.portal;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers an open quiz attempt: one control per question, the time left, and the submission of
 * every answer for this attempt.
 */
final class NativeQuizView {
    private NativeQuizView() {}

    static void show(MainActivity a, LinearLayout root, String path, String batch, String item,
                     JSONObject coursework, JSONArray questions, Runnable reload) {
        // current requires the activity's route to still be this destination.
        String destination = "student-coursework:" + batch + ":" + item;
        String owner = a.sessions.userId();
        String session = a.sessions.session().optString("appSessionId");
        // Results only apply for the same user and session, and while this quiz is on screen.
        BooleanSupplier sameOwner = () -> NativeModerationPolicy.sameIdentity(owner, session,
                a.sessions.userId(), a.sessions.session().optString("appSessionId"));
        // Goes false on sign-out, account switch, leaving the screen, moving to another route, or
        // destroying the activity.
        BooleanSupplier current = () -> sameOwner.getAsBoolean() && root.isAttachedToWindow()
                && a.isCurrentRoute(destination) && !a.isDestroyed();
        // Its created_at starts the countdown and its id names the attempt on submit.
        JSONObject attempt = Ui.object(coursework, "studentSubmission");
        LinearLayout section = a.ui.section(root, "Quiz · " + questions.length() + " question(s)", "clipboard");

        // The limit counts from the attempt's start, as StudentCourseworkPolicy counts it.
        int limit = coursework.optInt("time_limit_minutes");
        // A null start, like a limit of zero or less, shows no timer.
        Instant started = StudentCourseworkPolicy.instant(Ui.s(attempt, "created_at"));
        if (limit > 0 && started != null) {
            TextView timer = a.ui.text(section, "", 14, true);
            timer.setTextColor(Ui.NAVY);
            // The 60L keeps the multiplication in long. For example, a start of 10:00:00 with a
            // 30-minute limit ends at 10:30:00.
            Instant ends = started.plusSeconds(limit * 60L);
            Runnable tick = new Runnable() {
                @Override public void run() {
                    // For example, 125 seconds left shows "Time left: 2:05"; at zero or below the
                    // time-up text shows and the loop stops.
                    long left = Duration.between(Instant.now(), ends).getSeconds();
                    timer.setText(left > 0 ? String.format(Locale.ROOT, "Time left: %d:%02d", left / 60, left % 60)
                            : "Time is up. Submit your answers now.");
                    // The next tick is scheduled only while time remains and the screen is
                    // current, so leaving the screen ends the loop. The countdown never blocks
                    // Submit.
                    if (left > 0 && current.getAsBoolean()) timer.postDelayed(this, 1000);
                }
            };
            // The first tick runs at once, so the text is filled before the first second passes.
            tick.run();
        }

        List<View> controls = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        List<Supplier<String>> answers = new ArrayList<>();
        List<Boolean> required = new ArrayList<>();
        // Entries that are not objects are skipped. The shown number uses ids.size() + 1, so
        // numbering stays consecutive and matches the index + 1 used in the missing-answer alert.
        for (int index = 0; index < questions.length(); index++) {
            JSONObject question = questions.optJSONObject(index);
            if (question == null) continue;
            a.ui.divider(section);
            a.ui.text(section, (ids.size() + 1) + ". " + Ui.s(question, "prompt"), 16, true);
            ids.add(Ui.s(question, "id"));
            // A question without a "required" field counts as required.
            required.add(question.optBoolean("required", true));
            if (Ui.s(question, "type").equals("short_answer")) {
                EditText input = a.ui.input(section, "Your answer", "", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                input.addTextChangedListener(NativeForm.watch(() -> a.setDirty(true)));
                controls.add(input);
                // The text is trimmed, so an answer of only spaces counts as empty.
                answers.add(() -> input.getText().toString().trim());
                continue;
            }
            // True/false offers its two fixed choices; other kinds list the question's choices.
            JSONArray choices = Ui.s(question, "type").equals("true_false")
                    ? new JSONArray().put("True").put("False") : Ui.array(question, "choices");
            RadioGroup group = new RadioGroup(a);
            for (int choice = 0; choice < choices.length(); choice++) {
                RadioButton option = new RadioButton(a);
                option.setText(choices.optString(choice));
                // The answer is read from the tag, so the server receives the exact choice text.
                option.setTag(choices.optString(choice));
                option.setTextColor(Ui.INK);
                option.setTypeface(a.ui.typeface(400));
                option.setMinHeight(a.ui.dp(48));
                group.addView(option);
                // The buttons, not the group, go into controls, so disabling them locks the
                // choice.
                controls.add(option);
            }
            group.setOnCheckedChangeListener((ignored, checked) -> a.setDirty(true));
            section.addView(group);
            answers.add(() -> {
                // With nothing checked, the id is -1, findViewById returns null and the answer is
                // "".
                View checked = group.findViewById(group.getCheckedRadioButtonId());
                return checked == null ? "" : checked.getTag().toString();
            });
        }

        TextView message = a.ui.text(section, "", 14, false);
        message.setTextColor(Ui.RED);
        message.setVisibility(View.GONE);
        // The real listener is set afterwards because it refers to submit itself.
        Button submit = a.ui.button(section, "Submit Quiz", () -> {});
        controls.add(submit);
        submit.setOnClickListener(ignored -> {
            // Taps on a stale screen are ignored.
            if (!current.getAsBoolean()) return;
            JSONObject given = new JSONObject();
            try {
                for (int index = 0; index < ids.size(); index++) {
                    String answer = answers.get(index).get();
                    // The first required question left empty, in order, stops the submission;
                    // optional questions left empty are sent as "".
                    if (answer.isEmpty() && required.get(index)) {
                        a.alert("Answer every question", "Answer question " + (index + 1) + " before submitting.");
                        return;
                    }
                    // Answers are keyed by question id, so a repeated id keeps only its last
                    // answer.
                    given.put(ids.get(index), answer);
                }
            } catch (JSONException invalid) {
                a.alert("Check your answers", "Your answers could not be prepared. Try again.");
                return;
            }
            new AlertDialog.Builder(a).setTitle("Submit quiz?")
                    .setMessage("You cannot change your answers after submitting.")
                    .setNegativeButton("Keep answering", null)
                    .setPositiveButton("Submit", (dialog, which) -> {
                        // Checked again because the session or route can change while the dialog
                        // is open.
                        if (!current.getAsBoolean()) return;
                        for (View control : controls) control.setEnabled(false);
                        submit.setText("Submitting…");
                        message.setVisibility(View.GONE);
                        // Raised before the post and cleared in either callback as long as the
                        // owner is unchanged.
                        a.setSubmissionInFlight(true);
                        JSONObject body = Ui.json("attempt_id", Ui.s(attempt, "id"));
                        try {
                            body.put("answers", given);
                        } catch (JSONException ignoredError) {
                        }
                        a.api.post(path + "/answers", body, new ApiClient.Callback() {
                            @Override public void success(JSONObject data) {
                                // Only the owner check guards clearing the in-flight flag, so it
                                // clears even after the student leaves the quiz; the screen
                                // changes below also need current.
                                if (!sameOwner.getAsBoolean()) return;
                                a.setSubmissionInFlight(false);
                                if (!current.getAsBoolean()) return;
                                a.setDirty(false);
                                // The caller's reload runs before the confirmation alert.
                                reload.run();
                                a.alert("Quiz submitted", "Your answers were received. Your trainer will review your work.");
                            }

                            @Override public void failure(ApiClient.ApiException error) {
                                if (!sameOwner.getAsBoolean()) return;
                                a.setSubmissionInFlight(false);
                                if (!current.getAsBoolean()) return;
                                // The answers stay on screen so the student can submit again.
                                for (View control : controls) control.setEnabled(true);
                                // The label is restored along with the controls above.
                                submit.setText("Submit Quiz");
                                message.setText("Quiz not submitted. " + error.getMessage() + " Your answers have been kept.");
                                message.setVisibility(View.VISIBLE);
                            }
                        });
                    }).show();
        });
    }
}
