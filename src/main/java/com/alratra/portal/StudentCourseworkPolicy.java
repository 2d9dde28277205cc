/*
 * Derives a coursework item's student-facing state from its type, submission status and timestamp
 * strings at one supplied instant. Boolean flags are computed first, and then two if-else chains
 * read them in priority order to choose a badge label with a tone and an action label. Empty or
 * unparsable timestamps count as absent throughout.
 */
package com.alratra.portal;

import java.time.Instant;
import java.time.format.DateTimeParseException;

final class StudentCourseworkPolicy {
    final boolean material;
    final boolean quiz;
    final boolean returned;
    final boolean completed;
    final boolean pending;
    final boolean missing;
    final boolean todo;
    final boolean submitted;
    final boolean notOpen;
    final boolean closed;
    final boolean inProgress;
    final boolean attemptExpired;
    final String label;
    final String tone;
    final String action;

    /**
     * now is supplied by the caller so every time comparison in one state uses the same moment.
     */
    StudentCourseworkPolicy(String type, String status, String submittedAt, String dueDate,
                            String opensAt, String closesAt, String attemptStartedAt,
                            int quizTimeLimitMinutes, boolean interactiveQuiz, Instant now) {
        material = "material".equals(type);
        quiz = "quiz".equals(type) || "examination".equals(type);
        returned = "returned".equals(status);
        // Any non-empty submittedAt marks the work completed even when the status is none of the
        // listed values.
        completed = !empty(submittedAt) || "submitted".equals(status) || "late".equals(status)
                || "graded".equals(status);
        pending = !material && !completed;
        // The due time falls back to closesAt when dueDate is empty. Because missing requires
        // pending, materials and completed work are never missing.
        Instant due = instant(empty(dueDate) ? closesAt : dueDate);
        missing = pending && due != null && due.isBefore(now);
        // Returned work counts as to do and not as submitted, even though it is also completed.
        todo = !material && (pending || returned);
        submitted = !material && completed && !returned;

        Instant open = instant(opensAt);
        Instant close = instant(closesAt);
        Instant start = instant(attemptStartedAt);
        notOpen = open != null && now.isBefore(open);
        closed = close != null && now.isAfter(close);
        inProgress = quiz && interactiveQuiz && "assigned".equals(status) && start != null && !completed;
        // start is non-null here because inProgress requires it. A 30-minute limit expires 1800
        // seconds after start; a limit of 0 or less never expires.
        attemptExpired = inProgress && quizTimeLimitMinutes > 0
                && now.isAfter(start.plusSeconds(quizTimeLimitMinutes * 60L));

        // The first matching branch wins, so a graded status beats returned and late, and
        // completed beats missing.
        if (material) {
            label = "Learning material";
            tone = "slate";
        } else if ("graded".equals(status)) {
            label = "Graded";
            tone = "green";
        } else if (returned) {
            label = "Returned · correction needed";
            tone = "amber";
        } else if ("late".equals(status)) {
            label = "Submitted late";
            tone = "amber";
        } else if (completed) {
            label = "Submitted";
            tone = "green";
        } else if (missing) {
            label = "Missing · overdue";
            tone = "red";
        } else if (inProgress) {
            label = attemptExpired ? "Attempt time ended" : "In progress";
            tone = "amber";
        } else {
            label = "Assigned";
            tone = "navy";
        }

        // Graded work and submitted interactive quizzes offer their submission before the not-open
        // and closed checks are consulted.
        if (material) action = "View Material";
        else if ("graded".equals(status) || (submitted && quiz && interactiveQuiz)) action = "View Submission";
        else if (notOpen) action = "View Opening Details";
        else if (closed || attemptExpired) action = "Review Closed Work";
        else if (returned) action = "Revise Work";
        else if (completed) action = "View Submission";
        else if (quiz && interactiveQuiz) action = inProgress ? "Continue Quiz" : "Open Quiz";
        else action = missing ? "Open Missing Work" : quiz ? "Open Quiz"
                : "activity".equals(type) ? "Open Activity" : "Open Assignment";
    }

    /**
     * Returns null for null, empty or unparsable text instead of throwing.
     */
    static Instant instant(String text) {
        try { return empty(text) ? null : Instant.parse(text); } catch (DateTimeParseException error) { return null; }
    }

    private static boolean empty(String value) { return value == null || value.isEmpty(); }
}
