/*
 * Checks the student shell's navigation: Back walks through visited sections, leaving a dirty
 * profile form asks before discarding, and a submission in flight blocks leaving. Back is sent
 * both as a key event and through onBackPressed.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationJobTest {
    @Test
    public void sectionsBackThroughHistoryAndTheGuards() {
        Host.server();
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        Host.click(app, "Payments");
        Host.await(() -> app.isCurrentRoute("finance") && Host.showing(app, "Submit Payment"));
        Host.click(app, "Account");
        Host.awaitText(app, "My School Records");
        // The phone's Back key, as the platform sends it.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back returns to the previous section, finance, rather than straight home.
        Host.await(() -> app.isCurrentRoute("finance") && Host.showing(app, "Submit Payment"));
        app.onBackPressed();
        // Asserted without waiting, so this Back lands on home at once.
        assertTrue(app.isCurrentRoute("home"));

        Host.awaitText(app, "Complete Profile");
        Host.click(app, "Complete Profile");
        Host.awaitText(app, "Save profile");
        // Typing makes the form dirty: Home asks "Discard changes?", negative stays on profile and
        // positive leaves.
        Host.type(app, "Mobile number *", "0917");
        Host.click(app, "Home");
        assertEquals("Discard changes?", Host.title());
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.isCurrentRoute("profile"));
        Host.click(app, "Home");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.isCurrentRoute("home"));

        // While a submission is marked in flight, a section change shows a dialog and the route
        // stays home.
        app.setSubmissionInFlight(true);
        Host.click(app, "Account");
        assertEquals("Submission in progress", Host.title());
        assertTrue(app.isCurrentRoute("home"));
    }
}
