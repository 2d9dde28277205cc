/*
 * Runs a student quiz against the SchoolServer fixture. Starting a quiz needs a confirmation, and
 * the first time also needs agreeing to the conduct policy in a dialog. The quiz is then answered
 * and submitted, and the server row is checked. The second test accepts the conduct policy on the
 * server first and shows that an unanswered question blocks sending.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class QuizJobTest {
    @Test
    public void startsThroughTheConductGateAnswersAndSubmits() {
        SchoolServer server = Host.server();
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        Host.click(app, "Classroom");
        Host.awaitText(app, "My Work · To do & Missing");
        Host.click(app, "My Work · To do & Missing");
        Host.awaitText(app, "Open Quiz");
        Host.click(app, "Open Quiz");
        Host.awaitText(app, "Start quiz");
        Host.click(app, "Start quiz");
        // Confirming the start first leads to the conduct dialog, whose checkbox must be ticked
        // before the positive answer opens the quiz.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> "Classroom Conduct Policy".equals(Host.title()));
        Host.click(Host.dialogRoot(), "I have read and agree to the Classroom Conduct Policy.");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.awaitText(app, "Submit Quiz");

        // These three answers make the fixture store a score of 5.
        Host.click(app, "Bread flour");
        Host.click(app, "True");
        Host.type(app, "Your answer", "Yeast");
        Host.click(app, "Submit Quiz");
        // Submitting asks "Submit quiz?" first; only the positive answer sends.
        assertEquals("Submit quiz?", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> "Quiz submitted".equals(Host.title()));
        Host.awaitText(app, "Quiz submitted. Your trainer will review your work.");
        JSONObject sub = Host.row(server, "submissions", "coursework_id", SchoolServer.QUIZ_ID);
        assertEquals("submitted", sub.optString("status"));
        assertEquals(5, sub.optInt("score"));
    }

    @Test
    public void aQuizWithAnUnansweredQuestionIsNotSent() {
        SchoolServer server = Host.server();
        // Conduct is accepted beforehand, so one confirmation after Start quiz opens the quiz
        // directly.
        server.acceptConduct(SchoolServer.STUDENT_ID);
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        // The route has the form "student-coursework:<batch>:<quiz>", skipping the classroom
        // lists.
        app.navigate("student-coursework:" + SchoolServer.STUDENT_BATCH + ":" + SchoolServer.QUIZ_ID);
        Host.awaitText(app, "Start quiz");
        Host.click(app, "Start quiz");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.awaitText(app, "Submit Quiz");
        Host.click(app, "Bread flour");
        Host.click(app, "False");
        // A whitespace-only answer counts as unanswered, so question 3 is named and the row stays
        // "assigned".
        Host.type(app, "Your answer", "  ");
        Host.click(app, "Submit Quiz");
        assertEquals("Answer every question", Host.title());
        assertNotNull(Host.find(Host.dialogRoot(), "Answer question 3 before submitting."));
        assertEquals("assigned", Host.row(server, "submissions", "coursework_id", SchoolServer.QUIZ_ID).optString("status"));
    }
}
