/*
 * Signs in the seeded student and applicant and checks what their home, enrollment and grade
 * screens show. The expected values come from the server's seed data.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudentHomeJobTest {
    @Test
    public void dashboardShowsTheStudentsRecordSchedulePaymentsAndActivities() {
        Host.server();
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        Host.awaitText(app, "Culinary Arts Showcase 2025");
        // From the seed: 92% is 12 of the 13 named profile fields filled. "1 missing" is the
        // sanitation checklist, due two days back and never submitted. The re-upload action comes
        // from the payment marked reupload_required.
        for (String shown : new String[]{"2025-00142", "92%", "Payment Schedule", "1 missing", "Re-upload Payment Proof"}) {
            assertTrue(shown, Host.showing(app, shown));
        }
        assertNotNull(picture(app, "Student ID QR. Tap to enlarge.").getDrawable());
        // The gallery picture is awaited rather than asserted at once, unlike the QR image above.
        Host.await(() -> picture(app, "Culinary Arts Showcase 2025").getDrawable() != null);
        Host.click(app, "Show cashier barcode");
        assertEquals("2025-00142", Host.title());
    }

    @Test
    public void coursesEnrollmentsAndGradesAndTheApplicantsHome() {
        Host.server();
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        Host.click(app, "Account");
        Host.click(app, "Courses & enrollment");
        Host.awaitText(app, "My enrollments");
        assertTrue(Host.showing(app, "Open Classroom"));
        Host.click(app, "View my grades");
        Host.awaitText(app, "Measuring ingredients worksheet");
        // 18 / 20 is the graded submission's seeded score against the worksheet's max score.
        assertTrue(Host.showing(app, "18 / 20"));

        Host.click(app, "Account");
        Host.click(app, "  Sign out");
        MainActivity applicant = Host.signIn(app, "applicant@school.example", "applicant-pass");
        Host.awaitText(applicant, "Select Course");
        Host.click(applicant, "Select Course");
        Host.awaitText(applicant, "School courses");
    }

    /**
     * Returns the first view whose content description matches. It throws when none is found or
     * when that view is not an ImageView.
     */
    private static ImageView picture(MainActivity app, String description) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        Host.root(app).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (ImageView) found.get(0);
    }
}
