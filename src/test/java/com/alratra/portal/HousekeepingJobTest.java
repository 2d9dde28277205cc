/*
 * Drives the housekeeping screens for toga release and return. A search needs a query, a release
 * needs a size and a photo before it confirms, and a damaged return needs remarks. Server rows
 * then show each order's status, stock item and photo, and the stock count after each step. Later
 * searches show the student moving between the Toga Out and Toga In queues.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingJobTest {
    private static MainActivity housekeeping() { return Host.signIn("housekeeping@school.example", "housekeeping-pass"); }

    /**
     * Types the query and taps Search on whichever queue is showing; with an empty field the tap
     * brings up a "Find a learner" notice instead.
     */
    private static void search(MainActivity app, String query) {
        Host.type(app, "Search student name or ID", query);
        Host.click(app, "Search");
    }

    @Test
    public void togaOutSearchesTheQueueAndReleasesWithSizeAndPhoto() {
        SchoolServer server = Host.server();
        MainActivity app = housekeeping();
        Host.awaitText(app, "Scan an ID or search a student");
        Host.click(app, "Search");
        assertEquals("Find a learner", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        search(app, "santos");
        Host.awaitText(app, "1 matching students · Toga Out");
        // The card's name, ID with course, and payment state are three separate texts, hence the
        // line breaks in the expected block.
        assertTrue(Host.texts(Host.root(app)).contains("Maria Santos\n2024-00031 · Bread and Pastry Production NC II\nPaid · Ready for release"));
        Host.click(app, "Prepare release");
        Host.awaitText(app, "Release photo required");
        // Position 2 of the size drop-down is expected to be size M with 5 available, the STOCK_M
        // row.
        Host.select(app, 2);
        Host.awaitText(app, "M · 5 available");
        // Confirming before a release photo exists brings up the details notice; the camera answer
        // below then supplies the photo.
        Host.click(app, "Confirm release");
        assertEquals("Complete release details", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.click(app, "Take release photo");
        Host.pick(app, "", Host.PNG);
        Host.click(app, "Confirm release");
        assertEquals("Release toga?", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> "Toga released".equals(Host.title()));
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        JSONObject order = Host.row(server, "orders", "id", SchoolServer.TOGA_PENDING);
        assertEquals("released", order.optString("status"));
        assertEquals(SchoolServer.STOCK_M, order.optString("stock_id"));
        assertTrue(server.file(order.optString("release_photo")).length > 0);
        // Releasing takes one toga from STOCK_M, so its count drops from 5 to 4.
        assertEquals(4, Host.row(server, "stock", "id", SchoolServer.STOCK_M).optInt("available"));
        search(app, "santos");
        // The released order has left the Toga Out queue and shows under Toga In as awaiting
        // return.
        Host.awaitText(app, "No students found in this queue");
        Host.click(app, "Toga In");
        search(app, "santos");
        Host.awaitText(app, "Released · Awaiting return");
    }

    @Test
    public void togaInRecordsAReturn() {
        SchoolServer server = Host.server();
        MainActivity app = housekeeping();
        Host.click(app, "Toga In");
        search(app, "2024-00019");
        Host.awaitText(app, "Paolo Reyes");
        Host.click(app, "Record return");
        Host.awaitText(app, "Issued size");
        // Position 1 of the drop-down is the damaged condition, which makes the remarks field
        // required before the return is confirmed.
        Host.select(app, 1);
        Host.click(app, "Confirm return");
        assertEquals("Describe the damage", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.type(app, "Remarks (required for damage)", "Torn sleeve hem");
        Host.click(app, "Confirm return");
        Host.await(() -> "Toga return recorded".equals(Host.title()));
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        JSONObject order = Host.row(server, "orders", "id", SchoolServer.TOGA_RELEASED);
        assertEquals("returned", order.optString("status"));
        assertEquals("damaged", order.optString("condition"));
        assertEquals("Torn sleeve hem", order.optString("remarks"));
        // A damaged toga does not go back into stock.
        assertEquals(5, Host.row(server, "stock", "id", SchoolServer.STOCK_M).optInt("available"));
        // After recording, the app stays on the returns route, and the returned order no longer
        // shows in that queue.
        assertTrue(app.isCurrentRoute("returns"));
        search(app, "2024-00019");
        Host.awaitText(app, "No students found in this queue");
    }
}
