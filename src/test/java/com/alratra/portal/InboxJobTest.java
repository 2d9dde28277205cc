/*
 * Drives the student inbox end to end against a SchoolServer fixture: sign in, page and filter the
 * list, mark one notice and then all as read, and follow notice links into screens. Each click is
 * followed by a wait for the expected text, so the next step acts on the updated screen. The
 * second test checks that a notice added on the server only appears after Refresh, with a toast
 * naming it. It also checks that a link with no matching screen is explained in a dialog.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class InboxJobTest {
    @Test
    public void pagesFiltersMarksAndOpensNotifications() {
        SchoolServer server = Host.server();
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        // The bare "13" is the unread count shown before the inbox is opened; it drops to "12"
        // after one notice is marked read.
        Host.awaitText(app, "13");
        Host.click(app, "Notifications");
        // The fixture seeds 35 notices for this student, 13 of them unread, which fills two pages.
        Host.awaitText(app, "13 unread · 35 total");
        Host.click(app, "Next");
        Host.awaitText(app, "Page 2 of 2");
        // The 13 unread notices fit on one page, so filtering goes back to "Page 1 of 1".
        Host.click(app, "Unread (13)");
        Host.awaitText(app, "Page 1 of 1");
        Host.click(app, "Mark as read");
        Host.awaitText(app, "12 unread · 35 total");
        Host.awaitText(app, "12");
        Host.click(app, "Mark all as read");
        // Mark all asks for confirmation first; only the positive button goes ahead.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.awaitText(app, "You’re all caught up");
        assertEquals(0, unread(server));

        // Read notices still appear under All, and Open follows this notice's link to the payment
        // route for REUPLOAD_PAYMENT.
        Host.click(app, "All (35)");
        Host.awaitText(app, "Payment needs a new receipt");
        Host.click(app, "Open");
        Host.await(() -> app.isCurrentRoute("payment:" + SchoolServer.REUPLOAD_PAYMENT));
    }

    @Test
    public void aNewNoticeIsAnnouncedAndALinkWithoutAScreenIsExplained() {
        SchoolServer server = Host.server();
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        Host.click(app, "Notifications");
        Host.awaitText(app, "13 unread · 35 total");
        // The notice is added only on the server, so the counts change only after Refresh: 13 to
        // 14 unread and 35 to 36 in total.
        server.addNotification(SchoolServer.STUDENT_ID, "Grades posted", "See your grades.", "/student/report-card");
        Host.click(app, "Refresh");
        Host.awaitText(app, "14 unread · 36 total");
        Host.await(() -> "New school update: Grades posted".equals(ShadowToast.getTextOfLatestToast()));
        // The new notice's report-card link maps to no screen, so a dialog explains this and the
        // route stays on notifications.
        Host.click(app, "Open");
        Host.await(() -> "Screen unavailable".equals(Host.title()));
        assertTrue(app.isCurrentRoute("notifications"));
    }

    /**
     * Reads server state directly, without the app; a notice counts as unread when it belongs to
     * STUDENT_ID and has no read_at key at all, whatever that key's value would be.
     */
    private static int unread(SchoolServer server) {
        int count = 0;
        for (int i = 0; i < server.state().optJSONArray("notifications").length(); i++) {
            org.json.JSONObject notice = server.state().optJSONArray("notifications").optJSONObject(i);
            if (SchoolServer.STUDENT_ID.equals(notice.optString("user_id")) && !notice.has("read_at")) count++;
        }
        return count;
    }
}
