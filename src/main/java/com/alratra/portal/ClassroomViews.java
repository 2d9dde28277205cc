/*
 * Builds the Android classroom screens from JSON payloads: a trainer's class stream with posts,
 * materials and classwork; an announcement composer; and a student's classwork detail page that
 * leads to a quiz, a read-only submission or an editable answer form. Each screen is drawn into
 * the LinearLayout returned by a.screen, and the network calls go through a.api. Before an
 * asynchronous callback touches the UI, it checks that the user id and app session id captured
 * when the screen was built are still signed in and that the view is still attached. Most user
 * actions run only after passing through a.conduct.before. Submissions keep
 * a.setSubmissionInFlight and a.setDirty up to date on the activity.
 */
package com.alratra.portal;

import android.app.AlertDialog;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClassroomViews {

    /**
     * The private constructor means the class is never instantiated; all entry points are static.
     */
    private ClassroomViews() {}

    /**
     * Hands off to StudentClassroomViews by building a route string and parsing it. For example,
     * id "42" becomes "student-classroom:42".
     */
    static void student(MainActivity a, String id, JSONObject data) {
        StudentClassroomViews.show(a, StudentClassroomRoute.parse("student-classroom:" + id), data);
    }

    /**
     * Renders the shared classroom layout with trainer controls switched on.
     */
    static void trainer(MainActivity a, String id, JSONObject d) {
        render(a, id, d, true);
    }

    /**
     * Draws the stream, learning materials and classwork in that fixed order, one card per JSON
     * object. Array entries that are not objects are skipped. Headings for materials and classwork
     * appear only when their arrays are non-empty, while an empty post list gets a placeholder
     * card instead.
     */
    private static void render(MainActivity a, String id, JSONObject d, boolean trainer) {
        LinearLayout root = a.screen("Classroom");
        // The heading comes from the nested batch object, with Ui.first choosing between
        // batch_name and name.
        a.ui.text(root, Ui.first(Ui.object(d, "batch"), "batch_name", "name"), 24, true);
        a.ui.link(root, "Classroom Conduct Policy", () -> a.conduct.review(root));
        // The announcement composer opens only after the conduct step runs the callback it was
        // given.
        if (trainer) a.ui.button(root, "Post announcement", () -> a.conduct.before(root, () -> compose(a, id)));
        a.ui.text(root, "Class stream", 21, true);
        JSONArray posts = Ui.array(d, "posts");
        if (posts.length() == 0) a.ui.text(a.ui.card(root), "No classroom posts yet.", 15, false);
        for (int i = 0; i < posts.length(); i++) {
            JSONObject p = posts.optJSONObject(i);
            if (p == null) continue;
            LinearLayout c = a.ui.card(root);
            a.ui.text(c, Ui.s(p, "title"), 18, true);
            // Post content may contain HTML, so it goes through plain to become display text.
            a.ui.text(c, plain(Ui.s(p, "content")), 15, false);
            a.ui.text(c, Ui.s(p, "created_at"), 12, false);
            resourceLinks(a, c, Ui.array(p, "attachments"));
            // Each item gets report actions tagged with its kind ("post", "module" or
            // "coursework"), so one helper serves all three lists.
            NativeContentReport.actions(a, c, id, "post", p);
        }
        JSONArray modules = Ui.array(d, "modules");
        if (modules.length() > 0) a.ui.text(root, "Learning materials", 21, true);
        for (int i = 0; i < modules.length(); i++) {
            JSONObject m = modules.optJSONObject(i);
            if (m == null) continue;
            LinearLayout c = a.ui.card(root);
            a.ui.text(c, Ui.s(m, "title"), 18, true);
            a.ui.text(c, plain(Ui.s(m, "description")), 14, false);
            resourceLinks(a, c, Ui.array(m, "attachments"));
            NativeContentReport.actions(a, c, id, "module", m);
            // Sends an empty JSON body to the per-module read endpoint. For example, classroom 7
            // and module 3 give "/student/classrooms/7/modules/3/read". The only result is an
            // alert.
            if (!trainer) a.ui.secondary(c, "Mark material as read", () -> a.api.post(
                    "/student/classrooms/" + id + "/modules/" + Ui.s(m, "id") + "/read", new JSONObject(),
                    new ApiClient.Callback() {
                        @Override
                        public void success(JSONObject data) {
                            a.alert("Material marked as read", "Your trainer can now see that you opened this material.");
                        }

                        @Override
                        public void failure(ApiClient.ApiException error) {
                            a.alert("Unable to update", error.getMessage());
                        }
                    }));
        }
        JSONArray coursework = Ui.array(d, "coursework");
        if (coursework.length() > 0) a.ui.text(root, "Classwork", 21, true);
        for (int i = 0; i < coursework.length(); i++) {
            JSONObject w = coursework.optJSONObject(i);
            if (w == null) continue;
            LinearLayout c = a.ui.card(root);
            a.ui.text(c, Ui.s(w, "title"), 18, true);
            a.ui.kv(c, "Type", Ui.label(Ui.s(w, "type")));
            a.ui.kv(c, "Due", Ui.first(w, "due_date", "due_at"));
            a.ui.text(c, plain(Ui.first(w, "instructions", "description")), 14, false);
            resourceLinks(a, c, Ui.array(w, "attachments"));
            NativeContentReport.actions(a, c, id, "coursework", w);
            // Builds the route that detail handles. For example, classroom 7 and coursework 12
            // give "student-coursework:7:12".
            if (!trainer) a.ui.button(c, "Open classwork", () -> a.navigate("student-coursework:" + id + ":" + Ui.s(w, "id")));
        }
    }

    /**
     * Adds one button per attachment object. Ui.first picks the path from apiPath, downloadPath,
     * signed_url or url. Entries of kind "link" open in an external app after the URI check. All
     * other entries download through the API, and they get no button when the path is empty.
     * Entries that are not objects are skipped.
     */
    static void resourceLinks(MainActivity a, LinearLayout parent, JSONArray files) {
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file == null) continue;
            String path = Ui.first(file, "apiPath", "downloadPath", "signed_url", "url");
            if (Ui.s(file, "kind").equals("link")) {
                // External links are only offered for HTTPS on the default port without user info.
                try {
                    // The check rejects any URI that is not https, has no host, has user info, or
                    // has an explicit port other than 443. A URI with no port reports -1 and
                    // passes. One with port 8443 is skipped, as is one that fails to parse.
                    java.net.URI uri = new java.net.URI(path);
                    if (!"https".equalsIgnoreCase(uri.getScheme())
                            || uri.getHost() == null
                            || uri.getUserInfo() != null
                            || (uri.getPort() != -1 && uri.getPort() != 443)) {
                        continue;
                    }
                } catch (java.net.URISyntaxException ignored) {
                    continue;
                }
                a.ui.secondary(parent, "Open resource · " + Ui.first(file, "name", "label"), () -> {
                    try {
                        // Hands the URI to whatever app handles ACTION_VIEW. If no app can take
                        // it, the framework throws ActivityNotFoundException, which becomes an
                        // alert.
                        a.startActivity(
                                new android.content.Intent(
                                        android.content.Intent.ACTION_VIEW,
                                        android.net.Uri.parse(path)
                                )
                        );
                    } catch (android.content.ActivityNotFoundException ignored) {
                        a.alert("Resource unavailable", "Install an app that can open this resource.");
                    }
                });
                // The continue keeps a link entry from also getting a download button below.
                continue;
            }
            if (!path.isEmpty()) {
                // Fetches the bytes through the API client. On success it saves them under the
                // file's name or label, together with the content type the server returned.
                a.ui.secondary(parent, "Download " + Ui.first(file, "name", "label"), () -> a.api.downloadMedia(path, new ApiClient.BinaryCallback() {
                @Override public void success(byte[] bytes, String type) { a.saveDocument(Ui.first(file, "name", "label"), type, bytes); }
                @Override public void failure(ApiClient.ApiException e) { a.alert("Download unavailable", e.getMessage()); }
            }));
            }}
    }

    /**
     * The title and body fields mark the activity dirty on every edit. The owner and session are
     * captured once, when the screen is built. sameOwner compares them with the current session,
     * and current also requires the view to be attached and the activity alive. Callbacks use
     * these checks to avoid updating a screen, or a user, that has moved on.
     */
    private static void compose(MainActivity a, String batch) {
        LinearLayout root = a.screen("New announcement");
        EditText title = a.ui.input(root, "Title", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        String owner = a.sessions.userId(), sess = a.sessions.session().optString("appSessionId");
        java.util.function.BooleanSupplier sameOwner = () -> NativeModerationPolicy.sameIdentity(owner, sess,
                a.sessions.userId(), a.sessions.session().optString("appSessionId"));
        java.util.function.BooleanSupplier current = () -> root.isAttachedToWindow() && !a.isDestroyed()
                && sameOwner.getAsBoolean();

        EditText content = a.ui.input(root, "Announcement", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        content.setSingleLine(false);
        content.setMinLines(6);
        title.addTextChangedListener(NativeForm.watch(() -> a.setDirty(true)));
        content.addTextChangedListener(NativeForm.watch(() -> a.setDirty(true)));
        // The button's own click handler must refer to the button, so it is stored in a
        // one-element array. Its placeholder action is then replaced by setOnClickListener.
        Button[] holder = new Button[1];
        holder[0] = a.ui.button(root, "Post announcement", () -> {});
        holder[0].setOnClickListener(ignored -> {
            // A title or message made only of spaces counts as empty, so nothing is sent.
            if (title.getText().toString().trim().isEmpty() || content.getText().toString().trim().isEmpty()) {
                a.alert("Complete announcement", "Enter a title and message.");
                return;
            }

            a.conduct.before(root, () -> {
                // Checked again after the conduct step, because the user may have left the screen
                // or signed out in the meantime.
                if (!current.getAsBoolean()) return;
                // Disabling the inputs and marking the submission in flight stops a second post
                // while the first is pending.
                holder[0].setEnabled(false);
                title.setEnabled(false);
                content.setEnabled(false);
                a.setSubmissionInFlight(true);
                // Sends the trimmed title and content with postType "announcement" to the batch's
                // posts endpoint.
                a.api.post("/trainer/batches/" + batch + "/posts", Ui.json(
                        "title", title.getText().toString().trim(),
                        "content", content.getText().toString().trim(),
                        "postType", "announcement"
                ), new ApiClient.Callback() {
                    @Override public void success(JSONObject data) {
                        // For the same user, the in-flight state is cleared even if the screen was left.
                        if (sameOwner.getAsBoolean()) a.setSubmissionInFlight(false);
                        if (!current.getAsBoolean()) return;
                        {
                            a.setDirty(false);
                            // Navigating to "classroom:" plus the batch returns to the stream
                            // before the confirmation alert is shown.
                            a.navigate("classroom:" + batch);
                            a.alert("Announcement posted", "Learners in this batch can now view your announcement.");
                        }
                    }
                    @Override public void failure(ApiClient.ApiException e) {
                        // For the same user, the in-flight state is cleared even if the screen was left.
                        if (sameOwner.getAsBoolean()) a.setSubmissionInFlight(false);
                        if (!current.getAsBoolean()) return;
                        {
                            // The fields are re-enabled with their text intact, so the user can
                            // retry without retyping.
                            holder[0].setEnabled(true);
                            title.setEnabled(true);
                            content.setEnabled(true);
                            a.alert("Post not confirmed", e.getMessage() + " Your announcement has been kept.");
                        }
                    }
                });
            });
        });
    }


    /**
     * Loads the coursework payload, then works through a fixed order of checks: unavailable,
     * graded, quiz completed, closed but still assigned quiz, not open or closed, active quiz, and
     * finally the assignment editor. Each check that matches draws its view and returns. For
     * example, batch 7 and item 12 load "/student/classrooms/7/coursework/12".
     */
    static void detail(MainActivity a, String batch, String item) {
        String payloadPath = "/student/classrooms/" + batch + "/coursework/" + item;
        a.load("Classwork", payloadPath, d -> {
            JSONObject w = Ui.object(d, "coursework");
            JSONObject attempt = Ui.object(w, "studentSubmission");
            String type = Ui.s(w, "type");
            String status = Ui.s(attempt, "status");

            LinearLayout root = a.screen("Classwork");
            a.ui.link(root, "Back to Classwork", () -> a.navigateClassroomDestination(
                    StudentClassroomRoute.destination(batch, "classwork", "todo")));
            StudentClassroomViews.navigation(a, root, batch, "classwork");

            // An empty coursework object means the item is gone. The back link and navigation have
            // already been drawn, so only the notice is added.
            if (w.length() == 0) {
                a.ui.subtitle(a.ui.section(root, "Classwork unavailable", "file"),
                        "This learning item is no longer available. Return to Classwork to view published items.");
                return;
            }

            // The StudentCourseworkPolicy flags drive the badge and every branch below.
            StudentCourseworkPolicy schedule = StudentClassroomViews.state(w);
            a.ui.text(root, Ui.s(w, "title"), 24, true);
            a.ui.subtitle(root, Ui.label(type));
            a.ui.badge(root, schedule.label, schedule.tone);
            // When due_date is empty, the due date falls back to available_until.
            a.ui.kv(root, "Due", StudentClassroomViews.displayDate(
                    Ui.first(w, "due_date", "available_until")));
            if (!Ui.s(w, "available_from").isEmpty())
                a.ui.kv(root, "Opens", StudentClassroomViews.displayDate(Ui.s(w, "available_from")));
            if (!Ui.s(w, "available_until").isEmpty())
                a.ui.kv(root, "Closes", StudentClassroomViews.displayDate(Ui.s(w, "available_until")));
            // JSONObject.isNull is also true when max_score is missing. So score 8 with max_score
            // 10 shows "8 / 10", while score 8 without max_score shows "8".
            if (attempt.has("score") && !attempt.isNull("score"))
                a.ui.kv(root, "Score", attempt.optString("score")
                        + (w.isNull("max_score") ? "" : " / " + w.optString("max_score")));
            if (!Ui.s(attempt, "feedback").isEmpty()) {
                LinearLayout feedback = a.ui.section(root, "Trainer Feedback", "clipboard");
                a.ui.text(feedback, Ui.s(attempt, "feedback"), 15, false);
                NativeContentReport.actions(a, feedback, batch, "feedback", attempt);
            }

            String instructions = plain(Ui.first(w, "instructions", "description"));
            if (!instructions.isEmpty())
                a.ui.text(a.ui.section(root, "Instructions", "file"), instructions, 15, false);
            resourceLinks(a, root, Ui.array(w, "attachments"));
            NativeContentReport.actions(a, root, batch, "coursework", w);

            // isInteractiveQuiz defaults to true when absent, so only an explicit false turns a
            // quiz-type item into an assignment-style view.
            boolean quiz = schedule.quiz && w.optBoolean("isInteractiveQuiz", true);
            // An assignment stays editable only if it is not a quiz or material, not graded, and
            // not outside its window or attempt time.
            boolean assignmentCanEdit = !quiz && !schedule.material
                    && !status.equals("graded") && !schedule.notOpen
                    && !schedule.closed && !schedule.attemptExpired;
            // The read-only submission is shown when an attempt exists and the work either cannot
            // be edited or has been turned in without being returned. Because && binds tighter
            // than ||, this reads as !assignmentCanEdit || (completed && !returned).
            LinearLayout ownSubmission = attempt.length() > 0 && (!assignmentCanEdit
                    || schedule.completed && !schedule.returned)
                    ? ownSubmission(a, root, attempt, quiz) : null;

            if (status.equals("graded")) {
                a.ui.subtitle(root, "Trainer review is complete. This submission is read-only.");
                return;
            }

            if (quiz && schedule.completed) {
                a.ui.subtitle(root, "Quiz submitted. Your trainer will review your work.");
                return;
            }

            // An assigned quiz whose window has closed or whose time has run out still opens the
            // quiz view. This branch comes before the generic closed notice below, which would
            // otherwise apply.
            if (quiz && status.equals("assigned") && (schedule.closed || schedule.attemptExpired)) {
                quiz(a, root, payloadPath, batch, item, w, Ui.array(w, "quiz_questions"),
                        () -> detail(a, batch, item));
                return;
            }

            if (schedule.notOpen || schedule.closed || schedule.attemptExpired) {
                // The title prefers "Not open yet", then "Attempt time ended", then "Classwork
                // closed". Only the not-open case gets the "return later" hint.
                a.ui.subtitle(a.ui.section(root, schedule.notOpen ? "Not open yet"
                                : schedule.attemptExpired ? "Attempt time ended" : "Classwork closed",
                        "clock"), schedule.notOpen
                        ? "Return when this classwork opens."
                        : "Contact your trainer if you need help with this work.");
                return;
            }

            if (quiz) {
                JSONArray questions = Ui.array(w, "quiz_questions");

                // Only an empty or "assigned" status leads anywhere. Any other quiz status ends at
                // the return below with nothing more drawn.
                if (status.isEmpty() || status.equals("assigned")) {
                    // With no questions in the payload, the screen shows the start or refresh
                    // controls instead of the quiz.
                    if (questions.length() == 0) {
                        a.ui.kv(root, "Opens", Ui.s(w, "available_from"));
                        a.ui.kv(root, "Closes", Ui.s(w, "available_until"));
                        // A missing time_limit_minutes shows as "No minutes", and 30 shows as "30
                        // minutes".
                        a.ui.kv(root, "Time limit", w.optString("time_limit_minutes", "No") + " minutes");
                        a.ui.button(root, status.equals("assigned")
                                ? "Refresh active attempt" : "Start quiz", () -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(a)
                                    .setTitle(status.equals("assigned") ? "Refresh attempt?" : "Start quiz?")
                                    .setMessage("The school sets the availability and time limit. "
                                            + "Once started, the timer continues if you leave this screen.")
                                    .setNegativeButton("Cancel", null);
                            builder.setPositiveButton("Continue", (dialog, which) -> a.conduct.before(root, () -> {
                                a.setSubmissionInFlight(true);
                                // Posts to the start endpoint, then reloads detail on success so
                                // the next payload can carry the questions.
                                a.api.post(payloadPath + "/start", new JSONObject(), new ApiClient.Callback() {
                                    @Override
                                    public void success(JSONObject data) {
                                        a.setSubmissionInFlight(false);
                                        detail(a, batch, item);
                                    }

                                    @Override
                                    public void failure(ApiClient.ApiException error) {
                                        a.setSubmissionInFlight(false);
                                        a.alert("Quiz unavailable", error.getMessage());
                                    }
                                });
                            })).show();
                        });
                        return;
                    }
                    quiz(a, root, payloadPath, batch, item, w, questions,
                            () -> detail(a, batch, item));
                    return;
                }
                return;
            }

            // Material items end here with no response form. All other assignments get the editor,
            // or the edit button when work has been turned in but not returned.
            if (!type.equals("material"))
                assignmentResponse(a, root, batch, w,
                        schedule.completed && !schedule.returned, schedule.returned, ownSubmission);
        });
    }

    /**
     * The button is clicked right away, so the quiz opens as soon as the conduct step allows it.
     * The opened flag makes sure NativeQuizView is shown at most once. Until then the button stays
     * visible and can be tapped again.
     */
    private static void quiz(MainActivity a, LinearLayout root, String path, String batch,
                             String item, JSONObject w, JSONArray questions, Runnable reload) {
        boolean[] opened = {false};
        Button button = a.ui.button(root, "Continue Quiz", () -> {
        });
        button.setOnClickListener(ignored -> {
            if (opened[0]) return;
            a.conduct.before(root, () -> {
                // The flag and attachment are checked again inside the callback, because it may
                // run after a repeat tap or after the screen was left.
                if (opened[0] || !root.isAttachedToWindow()) return;
                opened[0] = true;
                button.setVisibility(View.GONE);
                NativeQuizView.show(a, root, path, batch, item, w, questions, reload);
            });
        });
        button.performClick();
    }

    /**
     * Builds the read-only "My Submission" section. It shows when the work was turned in, or "Not
     * submitted" when submitted_at is empty. The typed answer appears only for non-quiz work, and
     * file_attachments are listed through resourceLinks.
     */
    private static LinearLayout ownSubmission(MainActivity a, LinearLayout root,
                                              JSONObject attempt, boolean quiz) {
        LinearLayout section = a.ui.section(root, "My Submission", "upload");
        a.ui.kv(section, "Turned in", Ui.s(attempt, "submitted_at").isEmpty()
                ? "Not submitted"
                : StudentClassroomViews.displayDate(Ui.s(attempt, "submitted_at")));
        if (!quiz && !Ui.s(attempt, "content_text").isEmpty())
            a.ui.text(section, Ui.s(attempt, "content_text"), 15, false);
        resourceLinks(a, section, Ui.array(attempt, "file_attachments"));
        return section;
    }

    /**
     * The editor goes inside a container column added to root, so it appears in that position when
     * opened later. With work visible, the first Edit tap hides the button and the read-only
     * section, then opens the editor in revise mode. Later taps are ignored.
     */
    private static void assignmentResponse(MainActivity a, LinearLayout root, String batch,
                                           JSONObject work, boolean ownWorkVisible,
                                           boolean returned, LinearLayout ownSubmission) {
        LinearLayout container = a.ui.column();
        root.addView(container);
        if (ownWorkVisible) {
            Button edit = a.ui.secondary(container, "Edit Submission", () -> {
            });
            boolean[] requested = {false};
            edit.setOnClickListener(ignored -> {
                if (requested[0]) return;
                requested[0] = true;
                edit.setEnabled(false);
                edit.setVisibility(View.GONE);
                if (ownSubmission != null) ownSubmission.setVisibility(View.GONE);
                responseEditor(a, root, container, batch, work, false, true);
            });
        } else {
            responseEditor(a, root, container, batch, work, returned, false);
        }
    }

    /**
     * Renders the answer form for one coursework item and submits the text together with an
     * optional new attachment. screenCurrent requires the same user and session, an attached view,
     * the activity still alive, and the current route equal to this item's route. Every click and
     * every callback checks it before changing anything.
     */
    private static void responseEditor(MainActivity a, LinearLayout root, LinearLayout container,
                                       String batch, JSONObject work,
                                       boolean returned, boolean reviseSubmitted) {
        LinearLayout section = a.ui.section(container,
                returned ? "Revise Your Work" : "Your Work", "upload");
        JSONObject existing = Ui.object(work, "studentSubmission");
        JSONArray existingFiles = Ui.array(existing, "file_attachments");
        String ownerDestination = "student-coursework:" + batch + ":" + Ui.s(work, "id");
        String sessionUser = a.sessions.userId();
        String sessionId = a.sessions.session().optString("appSessionId");
        // Results are only applied while the same user and app session are still signed in.
        java.util.function.BooleanSupplier sameOwner = () ->
                sessionUser.equals(a.sessions.userId())
                        && sessionId.equals(a.sessions.session().optString("appSessionId"));
        java.util.function.BooleanSupplier screenCurrent = () ->
                sameOwner.getAsBoolean() && root.isAttachedToWindow()
                        && a.isCurrentRoute(ownerDestination) && !a.isDestroyed();

        EditText content = a.ui.input(section, "Answer / Notes",
                Ui.s(existing, "content_text"), InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        content.setSingleLine(false);
        content.setMinLines(5);
        content.setGravity(Gravity.TOP | Gravity.START);
        // Typed answers are capped at 20000 characters.
        content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20000)});
        if (existingFiles.length() > 0) {
            a.ui.text(section, "Submitted Files", 14, true);
            resourceLinks(a, section, existingFiles);
        }

        TextView mediaNote = a.ui.subtitle(section, existingFiles.length() > 0
                ? "Submitted files stay attached unless you choose a replacement."
                : "Add an answer, a photo, or a PDF to turn in your work.");
        // One-element arrays hold the chosen attachment and the upload flag, so the click handlers
        // and callbacks can change them.
        Attachment[] selected = {null};
        boolean[] uploading = {false};
        TextView selectedLabel = a.ui.text(section, existingFiles.length() > 0
                ? "No replacement selected" : "No attachment selected", 14, false);
        Button attach = a.ui.secondary(section, existingFiles.length() > 0
                ? "Replace Submitted Files" : "Attach Photo or PDF", () -> {
        });
        Button clearSelected = a.ui.link(section, "Remove New Attachment", () -> {
        });
        clearSelected.setVisibility(View.GONE);
        attach.setOnClickListener(ignored -> {
            if (uploading[0] || !screenCurrent.getAsBoolean()) return;
            // The state is checked again when the picker returns, because an upload may have
            // started or the screen changed while it was open.
            a.conduct.before(section, () -> a.pickReceipt(attachment -> {
                if (!screenCurrent.getAsBoolean() || uploading[0]) return;
                selected[0] = attachment;
                selectedLabel.setText(attachment.name);
                clearSelected.setVisibility(View.VISIBLE);
                mediaNote.setText(existingFiles.length() > 0
                        ? "This new file will replace the submitted files when you turn in your changes."
                        : "Attachment ready. JPG, PNG or PDF, up to 3 MB.");
                a.setDirty(true);
            }));
        });
        clearSelected.setOnClickListener(ignored -> {
            if (uploading[0] || !screenCurrent.getAsBoolean()) return;
            selected[0] = null;
            clearSelected.setVisibility(View.GONE);
            selectedLabel.setText(existingFiles.length() > 0
                    ? "No replacement selected" : "No attachment selected");
            mediaNote.setText(existingFiles.length() > 0
                    ? "Submitted files stay attached unless you choose a replacement."
                    : "Add an answer, a photo, or a PDF to turn in your work.");
            a.setDirty(true);
        });
        content.addTextChangedListener(NativeForm.watch(() -> a.setDirty(true)));

        TextView message = a.ui.text(section, "", 14, false);
        message.setVisibility(View.GONE);
        message.setTextColor(Ui.RED);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        String action = returned ? "Turn In Again"
                : reviseSubmitted ? "Save Changes" : "Turn In";
        Button submit = a.ui.button(section, action, () -> {
        });
        // Switches every control between idle and uploading, and relabels the submit button.
        java.util.function.Consumer<Boolean> setUploading = value -> {
            uploading[0] = value;
            content.setEnabled(!value);
            attach.setEnabled(!value);
            clearSelected.setEnabled(!value);
            submit.setEnabled(!value);
            submit.setText(value ? "Turning In…" : action);
        };
        submit.setOnClickListener(ignored -> {
            if (uploading[0] || !screenCurrent.getAsBoolean()) return;
            // Submitting needs trimmed text, a newly chosen file, or files already attached. For
            // example, a blank answer with one existing file still goes through.
            if (content.getText().toString().trim().isEmpty() && selected[0] == null
                    && existingFiles.length() == 0) {
                a.alert("Add your work", "Enter your answer or attach a document.");
                return;
            }
            a.conduct.before(section, () -> {
                if (uploading[0] || !screenCurrent.getAsBoolean()) return;
                setUploading.accept(true);
                message.setVisibility(View.GONE);
                a.setSubmissionInFlight(true);
                // The body carries only the trimmed text. The file, which may be null, is sent as
                // the "file" part of the upload.
                JSONObject answer = Ui.json("content_text", content.getText().toString().trim());
                ApiClient.Callback callback = new ApiClient.Callback() {
                    @Override
                    public void success(JSONObject data) {
                        // If another user or session is now signed in, nothing is changed,
                        // including the in-flight flag.
                        if (!sameOwner.getAsBoolean()) return;
                        uploading[0] = false;
                        a.setSubmissionInFlight(false);
                        if (!screenCurrent.getAsBoolean()) return;
                        a.setDirty(false);
                        // Reloading detail with the work id redraws the page from the server's
                        // updated submission.
                        detail(a, batch, Ui.s(work, "id"));
                        a.alert("Work Turned In", "Your trainer can now review your work.");
                    }

                    @Override
                    public void failure(ApiClient.ApiException error) {
                        // When the owner has changed, the error is handled only for a 401 with no
                        // session left on an attached, live screen. In that case a.error gets a
                        // retry that reloads detail.
                        if (!sameOwner.getAsBoolean()) {
                            if (!a.sessions.hasSession() && root.isAttachedToWindow()
                                    && !a.isDestroyed() && error.status == 401) {
                                a.setSubmissionInFlight(false);
                                a.error(error, () -> detail(a, batch, Ui.s(work, "id")));
                            }
                            return;
                        }
                        // The in-flight state is always cleared for the same owner. The controls
                        // are re-enabled only if this screen is still current.
                        uploading[0] = false;
                        a.setSubmissionInFlight(false);
                        if (!screenCurrent.getAsBoolean()) return;
                        setUploading.accept(false);
                        message.setText("Turn in not confirmed. " + error.getMessage());
                        message.setVisibility(View.VISIBLE);
                    }
                };
                // Builds the submit endpoint. For example, batch 7 and work 12 give
                // "/student/classrooms/7/coursework/12/submit".
                String path = "/student/classrooms/" + batch + "/coursework/" + Ui.s(work, "id") + "/submit";
                a.api.upload(path, answer, "file", selected[0], callback);
            });
        });
    }

    /**
     * Converts HTML to text in compact mode and trims surrounding whitespace. For example,
     * "<p>Hello</p>" becomes "Hello".
     */
    static String plain(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim();
    }
}
