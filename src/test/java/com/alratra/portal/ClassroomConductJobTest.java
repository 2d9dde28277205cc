/*
 * Checks the conduct gate a signed-in student meets before the class stream. The policy dialog
 * accepts only once its agreement box is ticked. The author-report dialog refuses short details
 * but keeps itself open for a retry. Each test seeds a fresh server through Host.server() before
 * signing in, then reads the server's JSON state to confirm what was stored.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ClassroomConductJobTest {
    /**
     * Signs in as the student and opens the classroom; no conduct acceptance is seeded, so the
     * screen stops at the policy prompt both tests start from.
     */
    private static MainActivity classroom() {
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        Host.click(app, "Classroom");
        Host.awaitText(app, "Open Classroom");
        Host.click(app, "Open Classroom");
        Host.awaitText(app, "Classroom Conduct Policy");
        return app;
    }

    @Test
    public void reviewsAndAcceptsThePolicyOnlyOnceTicked() {
        SchoolServer server = Host.server();
        MainActivity app = classroom();
        Host.click(app, "Classroom Conduct Policy");
        Host.await(() -> "Classroom Conduct Policy".equals(Host.title()));
        AlertDialog policy = Host.dialog();
        // The agree button starts disabled, so answering it must leave the same dialog up and
        // store nothing under the student.
        assertFalse(policy.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(policy, Host.dialog());
        assertNull(server.state().optJSONObject("conduct").optJSONObject(SchoolServer.STUDENT_ID));

        Host.click(Host.dialogRoot(), "I have read and agree to the Classroom Conduct Policy.");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> "Conduct accepted".equals(Host.title()));
        assertEquals(SchoolServer.CONDUCT_VERSION, server.state().optJSONObject("conduct")
                .optJSONObject(SchoolServer.STUDENT_ID).optString("version"));
    }

    @Test
    public void reportsAPostsAuthorOnceTheDetailsAreLongEnough() {
        SchoolServer server = Host.server();
        MainActivity app = classroom();
        Host.click(app, "Report Author");
        assertEquals("Report This Author", Host.title());
        AlertDialog report = Host.dialog();
        // Position 1 of the reason list is the one the test later expects to be stored as
        // "harassment".
        Host.first(Host.dialogRoot(), Spinner.class).setSelection(1);
        // "Rude." is too short, so the positive button brings up a "Complete report" warning
        // instead of submitting.
        Host.type(Host.dialogRoot(), "What happened?", "Rude.");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Complete report", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        // Host.dialog() looks only at the latest dialog, which is now the dismissed warning, so
        // the kept report reference is used to type and click.
        Host.type(report.getWindow().getDecorView(), "What happened?", "Mocking a classmate in the post.");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> "Report Submitted".equals(Host.title()));
        JSONObject row = Host.row(server, "reports", "reporter_id", SchoolServer.STUDENT_ID);
        assertEquals(SchoolServer.POST_ID, row.optString("target_id"));
        assertEquals("harassment", row.optString("reason"));
        assertTrue(row.optBoolean("report_author"));
    }
}
