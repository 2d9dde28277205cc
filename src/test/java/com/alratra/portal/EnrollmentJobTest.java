/*
 * Takes an applicant through the three enrollment steps: course choice, payment details and
 * supporting documents. It checks that one submission stores a pending enrollment, a payment with
 * its reference and receipt, and a requirement document. Each stored file must be identical to the
 * bytes picked.
 */
package com.alratra.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentJobTest {
    @Test
    public void appliesInThreeStepsWithProofAndDocumentsInOneUpload() {
        SchoolServer server = Host.server();
        MainActivity app = Host.signIn("applicant@school.example", "applicant-pass");
        Host.click(app, "Account");
        Host.click(app, "Courses & enrollment");
        Host.awaitText(app, "Enroll in this course");
        Host.click(app, "Enroll in this course");
        Host.awaitText(app, "Continue to Payment Details");
        Host.click(app, "Continue to Payment Details");
        Host.type(app, "Transfer Reference Number", "GC-884201");
        Host.click(app, "Continue to Documents");
        Host.awaitText(app, "Supporting Documents");

        // Reviewing before any file is attached brings up a notice titled "Review enrollment",
        // unlike the confirmation titled "Review Enrollment" later; dismissing it keeps the form.
        Host.click(app, "Review Enrollment");
        assertEquals("Review enrollment", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        Host.click(app, "Take Photo or Choose File");
        Host.choose("Choose photo or PDF");
        Host.pick(app, "receipt.png", Host.PNG);
        Host.click(app, "Take Photo or Choose File");
        Host.choose("Take a photo");
        // An empty name is fine for the camera, because Host.pick writes to the app's EXTRA_OUTPUT
        // uri and ignores the name.
        Host.pick(app, "", Host.PNG);
        Host.click(app, "Review Enrollment");
        assertEquals("Review Enrollment", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> "Enrollment Submitted".equals(Host.title()));

        JSONObject enrollment = Host.row(server, "enrollments", "student_id", SchoolServer.APPLICANT_ID);
        assertEquals(SchoolServer.COURSE_A, enrollment.optString("course_id"));
        assertEquals("pending_approval", enrollment.optString("status"));
        JSONObject payment = Host.row(server, "payments", "student_id", SchoolServer.APPLICANT_ID);
        // Amounts are kept in cents, so 300000 is 3,000.00.
        assertEquals(300000, payment.optLong("amount_cents"));
        assertEquals("GC-884201", payment.optString("reference_no"));
        assertArrayEquals(Host.PNG, server.file(payment.optString("receipt_file")));
        JSONObject document = Host.row(server, "requirements", "student_id", SchoolServer.APPLICANT_ID);
        assertEquals("birth_certificate_file", document.optString("type"));
        assertArrayEquals(Host.PNG, server.file(document.optString("file_id")));
    }
}
