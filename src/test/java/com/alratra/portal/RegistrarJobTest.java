/*
 * Runs the registrar flows against the SchoolServer fixture. The first test lists requirements,
 * opens one from a notification link and uploads its document. A text file gives "Upload not
 * confirmed", and a PNG is stored byte for byte. The second test fills the TESDA registration form
 * for ENROLLMENT_B. An early submit only brings up a review dialog, a draft saves to draft_data,
 * and the final submit locks the form and writes submitted_data.
 */
package com.alratra.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrarJobTest {
    private static final String STUDENT = "student@school.example", PASSWORD = "student-pass";

    @Test
    public void listsRequirementsOpensOneRequestAndUploadsItsDocument() {
        SchoolServer server = Host.server();
        MainActivity app = Host.signIn(STUDENT, PASSWORD);
        Host.click(app, "Account");
        Host.click(app, "Registrar requirements");
        // The list shows every requirement together with its instruction text.
        Host.awaitText(app, "PSA Birth Certificate");
        assertTrue(Host.showing(app, "Valid ID"));
        assertTrue(Host.showing(app, "Bring the physical document to the registrar."));

        // A request= query on the requirements link picks a single requirement.
        server.addNotification(SchoolServer.STUDENT_ID, "Registrar request", "Upload your PSA birth certificate.",
                "/student/requirements?request=" + SchoolServer.REQUIREMENT_ID);
        Host.click(app, "Notifications");
        Host.awaitText(app, "Registrar request");
        Host.click(app, "Open");
        // The route becomes "requirement:<id>"; it shows only that requirement, so "Valid ID" is
        // gone, and offers a way back to the full list.
        Host.await(() -> app.isCurrentRoute("requirement:" + SchoolServer.REQUIREMENT_ID) && Host.showing(app, "View all requirements"));
        assertFalse(Host.showing(app, "Valid ID"));

        Host.click(app, "Submit document");
        Host.choose("Choose photo or PDF");
        // A text file named .txt yields "Upload not confirmed" instead of a submission; its dialog
        // must be dismissed before retrying.
        Host.pick(app, "birth-certificate.txt", "PSA".getBytes());
        Host.await(() -> "Upload not confirmed".equals(Host.title()));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.click(app, "Submit document");
        Host.choose("Choose photo or PDF");
        Host.pick(app, "birth-certificate.png", Host.PNG);
        Host.await(() -> "Document submitted".equals(Host.title()));
        Host.awaitText(app, "submitted");
        JSONObject request = Host.row(server, "requirements", "id", SchoolServer.REQUIREMENT_ID);
        assertEquals("submitted", request.optString("status"));
        // The server stores exactly the picked PNG bytes under the row's file_id.
        assertArrayEquals(Host.PNG, server.file(request.optString("file_id")));
    }

    @Test
    public void savesTheTesdaFormAsDraftThenSubmitsAndLocksIt() {
        SchoolServer server = Host.server();
        MainActivity app = Host.signIn(STUDENT, PASSWORD);
        Host.click(app, "Account");
        Host.click(app, "TESDA registration");
        Host.awaitText(app, "Complete registration form");
        Host.click(app, "Complete registration form"); // ENROLLMENT_B's; A's draft says "Open registration form"
        Host.awaitText(app, "Submit and lock form");

        // Submitting the unfilled form needs a confirmation, then shows "Review your information"
        // and sends nothing.
        Host.click(app, "Submit and lock form");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Review your information", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        Host.type(app, "Contact Number *", "09170000001");
        // Saving keeps status "draft" and writes the contact number to draft_data under
        // contact_no.
        Host.click(app, "Save draft");
        Host.await(() -> "Draft saved".equals(Host.title()));
        JSONObject form = Host.row(server, "tesda", "enrollment_id", SchoolServer.ENROLLMENT_B);
        assertEquals("draft", form.optString("status"));
        assertEquals("09170000001", form.optJSONObject("draft_data").optString("contact_no"));

        // The "Draft saved" dialog must be dismissed before the form is used again.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.awaitText(app, "Submit and lock form");
        Host.click(app, "Student");
        ((Spinner) Host.labelled(app, "Choose your consent response *")).setSelection(1);
        Host.click(app, "I certify that the information above is true and correct. *");
        Host.click(app, "Submit and lock form");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        // After submit, status is "submitted" and Save draft is gone, so the form is locked.
        Host.await(() -> "Registration submitted".equals(Host.title()));
        Host.awaitText(app, "Submitted to the registrar. Request reopening if you need to correct this form.");
        assertFalse(Host.showing(app, "Save draft"));
        form = Host.row(server, "tesda", "enrollment_id", SchoolServer.ENROLLMENT_B);
        assertEquals("submitted", form.optString("status"));
        assertEquals("agree", form.optJSONObject("submitted_data").optString("privacy_consent"));
        // The contact number saved in the draft is carried into submitted_data.
        assertEquals("09170000001", form.optJSONObject("submitted_data").optString("contact_no"));
    }
}
