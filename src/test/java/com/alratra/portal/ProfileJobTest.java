/*
 * Runs the student profile flow against the SchoolServer fixture. Saving with a required field
 * empty shows a review dialog and sends nothing. A valid mobile number is saved to the server's
 * profile row, and a picked PNG is stored as the profile photo.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {
    @Test
    public void savesTheProfileFormAndATakenPhoto() {
        SchoolServer server = Host.server();
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        Host.click(app, "Complete Profile");
        Host.awaitText(app, "Save profile");
        // Clearing the required mobile number makes Save show "Review your profile"; the positive
        // answer only closes it.
        Host.type(app, "Mobile number *", "");
        Host.click(app, "Save profile");
        assertEquals("Review your profile", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.type(app, "Mobile number *", "09171234567");
        Host.click(app, "Save profile");
        Host.await(() -> "Profile saved".equals(Host.title()));
        // The saved value lands in profiles keyed by STUDENT_ID under mobile_no.
        assertEquals("09171234567", server.state().optJSONObject("profiles")
                .optJSONObject(SchoolServer.STUDENT_ID).optString("mobile_no"));

        // The "Profile saved" dialog must be dismissed before the photo button is clicked.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.awaitText(app, "Change profile photo");
        Host.click(app, "Change profile photo");
        // An empty file name with PNG bytes is enough for the server row to gain photo_file.
        Host.pick(app, "", Host.PNG);
        Host.await(() -> "Photo saved".equals(Host.title()));
        assertTrue(server.state().optJSONObject("profiles").optJSONObject(SchoolServer.STUDENT_ID).has("photo_file"));
    }
}
