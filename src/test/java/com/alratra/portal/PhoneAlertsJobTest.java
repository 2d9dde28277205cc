/*
 * Runs phone alerts end to end: the Firebase messaging service receives tokens and messages, and
 * the app registers tokens with the SchoolServer fixture. Only the signed-in user's alerts are
 * shown, and tapping one opens the inbox. Sign-out removes the token. A second round opts in from
 * the sign-in offer and checks that sign-out still finishes after the server revoked the sessions.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneAlertsJobTest {
    @Test
    public void registersShowsOnlyTheUsersAlertAndItsTapOpensTheInbox() {
        SchoolServer server = Host.server();
        // Granting notification permission lets shown alerts reach the NotificationManager shadow
        // that is counted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DamlaFirebaseMessagingService service = Robolectric.setupService(DamlaFirebaseMessagingService.class);
        // This token arrives before sign-in; its server row appears only after alerts are turned
        // on from Account.
        service.onNewToken("phone-token-1");

        MainActivity app = Host.signIn("student@school.example", "student-pass");
        // Sign-in offers alerts at once; declining leaves the Account button to turn them on.
        assertEquals("Turn on phone alerts?", Host.title());
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        Host.click(app, "Account");
        Host.click(app, "Turn on phone alerts");
        Host.awaitText(app, "Turn off phone alerts");
        assertEquals(SchoolServer.STUDENT_ID, Host.row(server, "push", "token", "phone-token-1").optString("user_id"));
        // A rotated token is registered while opted in; the test waits because the row appears
        // later.
        service.onNewToken("phone-token-2");
        Host.await(() -> Host.row(server, "push", "token", "phone-token-2") != null);

        // Only the message whose recipient_id is the signed-in student is shown, so exactly one
        // notification results.
        service.onMessageReceived(new RemoteMessage(Map.of("recipient_id", SchoolServer.TRAINER_ID, "notification_id", "a")));
        service.onMessageReceived(new RemoteMessage(Map.of("recipient_id", SchoolServer.STUDENT_ID, "notification_id", "b")));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        // A tap is simulated by handing the notification's saved intent to onNewIntent.
        app.onNewIntent(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        Host.awaitText(app, "School Updates");
        assertTrue(app.isCurrentRoute("notifications"));
        Host.click(app, "Account");
        // The label's two leading spaces are part of the text matched.
        Host.click(app, "  Sign out");
        Host.awaitText(app, "You have signed out.");
        assertNull(Host.row(server, "push", "token", "phone-token-2"));

        // Again, turned on from sign-in's offer; a sign-out whose session the school ended still finishes.
        MainActivity again = Host.signIn("student@school.example", "student-pass");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> Host.row(server, "push", "token", "phone-token-2") != null);
        // Sessions are ended on the server first; sign-out must still return to the "" route.
        server.revokeSessions();
        Host.click(again, "Account");
        Host.click(again, "  Sign out");
        Host.await(() -> again.isCurrentRoute(""));
    }
}
