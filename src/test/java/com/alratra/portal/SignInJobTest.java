/*
 * Runs the signed-in app against the local school server through sign-in, refreshing an expired
 * token and sign-out, and through refused sign-ins and a revoked session. Each test starts from
 * Host.server() and checks the result in the activity's session store.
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
public class SignInJobTest {
    @Test
    public void signsInRefreshesAnExpiredTokenAndSignsOut() {
        SchoolServer server = Host.server();
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        Host.awaitText(app, "Ana Reyes Cruz");
        // The classroom batch name awaited below can only appear if the app gets past the rejected
        // token by refreshing it.
        server.expireTokens();
        Host.click(app, "Classroom");
        Host.awaitText(app, "BPP Batch 2025-A");
        Host.click(app, "Account");
        Host.click(app, "  Sign out");
        Host.awaitText(app, "You have signed out.");
        assertTrue(app.isCurrentRoute(""));
        assertEquals("", app.sessions.userId());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedAndARefusedRefreshReturnsToSignIn() {
        SchoolServer server = Host.server();
        MainActivity wrong = Host.start();
        // Nothing is typed yet, so the dialog title is checked at once, without waiting for the
        // server.
        Host.click(wrong, "Sign in");
        assertEquals("Sign in", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.type(wrong, "Email or username", "student@school.example");
        Host.type(wrong, "Password", "nope");
        Host.click(wrong, "Sign in");
        Host.await(() -> "Sign in failed".equals(Host.title()));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(wrong.isCurrentRoute(""));

        MainActivity app = Host.signIn("trainer@school.example", "trainer-pass");
        Host.awaitText(app, "Teacher Dashboard");
        // With a revoked session, refresh is refused with the message awaited below, and the
        // stored user id must end up empty.
        server.revokeSessions();
        Host.click(app, "Batches");
        Host.awaitText(app, "Your session has ended. Please sign in again.");
        assertEquals("", app.sessions.userId());
    }
}
