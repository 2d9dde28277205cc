/*
 * Gates an action behind a server-side classroom conduct check and shows the policy agreement
 * dialog. Both public entry points call status, which shows a cancellable progress dialog and
 * fetches /conduct. From the result it either runs the action at once, when the policy is
 * available and accepted, or opens policy. policy shows the policy sections and an agreement
 * checkbox, posts /conduct/accept, and runs the action only after the server reports the same
 * version as accepted. The busy flag and request counter are shared state: the counter advances on
 * each check, cancel and reset so late callbacks are ignored, and busy blocks overlapping checks
 * and acceptance posts.
 */
package com.alratra.portal;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native classroom conduct gate and agreement dialog.
 */
final class NativeConduct {
    /**
     * Host screen supplying sessions, ui helpers, the api client and alerts; every callback
     * re-checks that it is not destroyed before touching views.
     */
    private final MainActivity activity;
    /** Single guard for the status check and the acceptance request. */
    private boolean busy;

    NativeConduct(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Invalidates any in-flight status check by advancing the counter, so that check's ticket no
     * longer matches, and frees busy so a new check can start.
     */
    void reset() {
        request++;
        busy = false;
    }

    /**
     * Ticket counter: a status callback acts only while the ticket it captured still equals this
     * value.
     */
    private int request;

    /**
     * Runs action directly when conduct is already accepted; otherwise the policy dialog opens and
     * the action runs only after acceptance.
     */
    void before(View anchor, Runnable action) {
        status(anchor, action);
    }

    /**
     * With a null action even an accepted status falls through to policy, so this always ends in
     * the dialog when the check succeeds.
     */
    void review(View anchor) {
        status(anchor, null);
    }

    private void status(View anchor, Runnable action) {
        // Repeated taps while a check or acceptance post is running are dropped instead of
        // stacking dialogs and requests.
        if (busy || !anchor.isAttachedToWindow() || activity.isDestroyed()) {
            return;
        }
        // Identity is captured now so every callback can detect a sign-out or account switch that
        // happens during the request.
        String owner = activity.sessions.userId();
        String session = activity.sessions.session().optString("appSessionId");
        // Example: with request at 4 this check takes ticket 5; a cancel moves request to 6, so
        // the later response sees 5 != 6 and is ignored.
        int ticket = ++request;
        busy = true;
        /*
         * The result is only used while this request is the latest one, the anchor
         * is still attached and the signed-in identity has not changed.
         */
        BooleanSupplier current = () -> ticket == request && anchor.isAttachedToWindow()
                && !activity.isDestroyed() && NativeModerationPolicy.sameIdentity(owner, session,
                activity.sessions.userId(), activity.sessions.session().optString("appSessionId"));
        LinearLayout loading = activity.ui.column();
        loading.setPadding(activity.ui.dp(20), activity.ui.dp(16), activity.ui.dp(20), activity.ui.dp(16));
        loading.addView(new ProgressBar(activity));
        activity.ui.subtitle(loading, "Checking classroom conduct…");
        AlertDialog progress = new AlertDialog.Builder(activity).setView(loading)
                .setNegativeButton("Cancel", (dialog, which) -> {
                    request++;
                    busy = false;
                }).create();
        progress.setCanceledOnTouchOutside(false);
        progress.setOnCancelListener(dialog -> {
            request++;
            busy = false;
        });
        progress.show();
        // Ties the progress dialog to the anchor so it closes if the screen is torn down
        // mid-request.
        NativeConduct.dismissWhenDetached(anchor, progress);
        activity.api.get("/conduct", new ApiClient.Callback() {
            @Override
            public void success(JSONObject status) {
                progress.dismiss();
                if (!current.getAsBoolean()) {
                    // busy is cleared only if nothing newer took over; a newer check or cancel
                    // already manages the flag.
                    if (ticket == request) {
                        busy = false;
                    }
                    return;
                }
                busy = false;
                // optBoolean reads a missing key as false, so an incomplete status never takes the
                // fast path and shows the dialog instead.
                if (action != null && status.optBoolean("available") && status.optBoolean("accepted")) {
                    action.run();
                    return;
                }
                policy(anchor, status, action, owner, session);
            }

            @Override
            public void failure(ApiClient.ApiException error) {
                progress.dismiss();
                if (ticket == request) {
                    busy = false;
                }
                // A cancelled or stale check fails silently; the alert appears only while the
                // result is still wanted.
                if (current.getAsBoolean()) {
                    activity.alert("Conduct unavailable",
                            error.getMessage() + " Your work stays on this screen.");
                }
            }
        });
    }

    private void policy(View anchor, JSONObject status, Runnable action, String owner, String session) {
        // No ticket here, so reset or a later check does not invalidate an open dialog; only
        // detachment, destruction or an identity change does.
        BooleanSupplier current = () -> anchor.isAttachedToWindow() && !activity.isDestroyed()
                && NativeModerationPolicy.sameIdentity(owner, session, activity.sessions.userId(),
                activity.sessions.session().optString("appSessionId"));
        String version = Ui.s(status, "version");
        // An accepted status turns the dialog read-only: checkbox checked and disabled, buttons
        // labelled Done and Close.
        boolean acceptedAlready = status.optBoolean("available") && status.optBoolean("accepted");
        LinearLayout content = activity.ui.column();
        content.setPadding(activity.ui.dp(20), activity.ui.dp(8), activity.ui.dp(20), activity.ui.dp(8));
        ScrollView scroll = new ScrollView(activity);
        LinearLayout sections = activity.ui.column();
        scroll.addView(sections);
        // Height is the smaller of 360dp and 45% of the screen; on a 1600px screen at density 3,
        // 360dp is 1080px and 45% is 720px, so 720px is used.
        content.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.min(activity.ui.dp(360),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.45))));
        activity.ui.subtitle(sections, "Version " + version);
        JSONArray policySections = Ui.array(status, "sections");
        for (int i = 0; i < policySections.length(); i++) {
            JSONObject section = policySections.optJSONObject(i);
            if (section == null) continue;
            activity.ui.text(sections, Ui.s(section, "title"), 16, true);
            activity.ui.text(sections, Ui.s(section, "text"), 14, false);
            activity.ui.space(sections, 8);
        }
        if (!status.optBoolean("available")) {
            activity.ui.text(sections,
                    "Conduct acceptance is not ready. You can still view your classroom and school records. Contact the school before uploading or submitting classroom content.", 14, false);
        }
        CheckBox agree = new CheckBox(activity);
        agree.setText(acceptedAlready
                ? "Accepted " + Ui.s(status, "acceptedAt")
                : "I have read and agree to the Classroom Conduct Policy.");
        agree.setTypeface(activity.ui.typeface(400));
        agree.setTextColor(Ui.INK);
        agree.setMinHeight(activity.ui.dp(56));
        agree.setChecked(acceptedAlready);
        // The checkbox can only change when acceptance is possible and not yet recorded.
        agree.setEnabled(status.optBoolean("available") && !acceptedAlready);
        content.addView(agree);
        // When acceptance is already stored, the positive button only dismisses.
        String positive = acceptedAlready ? "Done" : (action == null ? "Accept Policy" : "Accept and Continue");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Classroom Conduct Policy")
                .setView(content)
                .setNegativeButton(acceptedAlready ? "Close" : "Not Now", null)
                .setPositiveButton(positive, null)
                .create();
        // Submission navigation stays held until the dialog is dismissed.
        Runnable release = activity.holdSubmissionNavigation();
        // release runs on every dismissal, including the one made by dismissWhenDetached, so the
        // navigation hold cannot outlive the dialog.
        dialog.setOnDismissListener(ignored -> release.run());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        NativeConduct.dismissWhenDetached(anchor, dialog);
        // Buttons exist only after show; replacing the positive listener stops the dialog's
        // automatic dismiss, so it stays open while saving.
        Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Runnable updateAccept = () -> accept.setEnabled(acceptedAlready
                || NativeModerationPolicy.canAccept(status.optBoolean("available"), version, agree.isChecked()));
        agree.setOnCheckedChangeListener((button, checked) -> updateAccept.run());
        updateAccept.run();
        accept.setOnClickListener(view -> {
            if (!current.getAsBoolean()) {
                dialog.dismiss();
                return;
            }
            if (acceptedAlready) {
                dialog.dismiss();
                if (action != null && current.getAsBoolean()) {
                    action.run();
                }
                return;
            }
            // busy is shared with status, so a check running from another anchor also blocks this
            // post.
            if (!NativeModerationPolicy.canAccept(status.optBoolean("available"), version, agree.isChecked())
                    || busy) {
                return;
            }
            // Every control and cancelability is locked so the dialog cannot be closed or
            // resubmitted mid-post; failed reverses each step.
            busy = true;
            accept.setEnabled(false);
            accept.setText("Saving…");
            agree.setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            dialog.setCancelable(false);
            JSONObject body = Ui.json("version", version);
            try {
                // put declares JSONException; with this fixed key and boolean value the exception
                // is ignored.
                body.put("agree", true);
            } catch (JSONException ignored) {
            }
            activity.api.post("/conduct/accept", body, new ApiClient.Callback() {
                @Override
                public void success(JSONObject result) {
                    // busy is cleared before any early return so every exit leaves the shared
                    // guard free.
                    busy = false;
                    if (!NativeModerationPolicy.sameIdentity(owner, session,
                            activity.sessions.userId(),
                            activity.sessions.session().optString("appSessionId"))) {
                        dialog.dismiss();
                        return;
                    }
                    if (!current.getAsBoolean()) {
                        dialog.dismiss();
                        return;
                    }
                    // Act only from a fresh server-confirmed current acceptance.
                    if (!result.optBoolean("available") || !result.optBoolean("accepted")
                            || !version.equals(Ui.s(result, "version"))) {
                        // Example: if the dialog showed version "3" but the response says "4", or
                        // accepted is false, the form reopens for another review and the action
                        // does not run.
                        failed("The current policy could not be confirmed. Review it again.");
                        return;
                    }
                    dialog.dismiss();
                    if (action != null && current.getAsBoolean()) {
                        action.run();
                    } else if (action == null) {
                        activity.alert("Conduct accepted",
                                "Your agreement has been saved for this account.");
                    }
                }

                @Override
                public void failure(ApiClient.ApiException error) {
                    busy = false;
                    if (!NativeModerationPolicy.sameIdentity(owner, session,
                            activity.sessions.userId(),
                            activity.sessions.session().optString("appSessionId"))) {
                        dialog.dismiss();
                        return;
                    }
                    if (!current.getAsBoolean()) {
                        // If the anchor detached, dismissWhenDetached has already closed the
                        // dialog, so there is nothing to restore.
                        return;
                    }
                    failed(error.getMessage());
                }

                private void failed(String message) {
                    // Accept re-enables only if the box is still ticked, matching its state before
                    // saving.
                    accept.setEnabled(agree.isChecked());
                    accept.setText(positive);
                    agree.setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    dialog.setCancelable(true);
                    activity.alert("Acceptance not confirmed", message + " Your work has been kept.");
                }
            });
        });
    }

    /** Dismisses the dialog once its anchor view leaves the window. */
    static void dismissWhenDetached(View anchor, AlertDialog dialog) {
        anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The listener removes itself after the first detach, so a reattached anchor does
                // not dismiss later dialogs through it.
                anchor.removeOnAttachStateChangeListener(this);
            }
        });
    }

}
