/*
 * Runs the trainer's screens against the seeded server: the dashboard and batch list, attendance
 * marks kept across process death and saved with a PATCH, exam clearance, and a classroom post
 * that needs the conduct policy first. Results are read from the screen text and from
 * server.state().
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class TrainerJobTest {
    /**
     * Signs in the seeded trainer, who runs both seeded batches.
     */
    private static MainActivity trainer() { return Host.signIn("trainer@school.example", "trainer-pass"); }

    @Test
    public void dashboardAndBatchList() {
        Host.server();
        MainActivity app = trainer();
        Host.awaitText(app, "Welcome, Carla Mendoza");
        // The 25 active learners are 22 enrolled in the BPP batch (21 classmates plus the student,
        // because the 22nd classmate is dropped) and 3 in the CSS batch.
        assertTrue(Host.texts(Host.root(app)).contains("Assigned batches\n2\nActive learners\n25\nActive classrooms\n2"));
        Host.click(app, "Batches");
        Host.awaitText(app, "Open a classroom or manage training records.");
        String list = Host.texts(Host.root(app));
        assertTrue(list, list.contains("BPP Batch 2025-A\nBPP-NC2 - Bread and Pastry Production NC II\nOngoing"));
        assertTrue(list, list.contains("22 active learners\n12 training days"));
        assertTrue(list, list.contains("CSS Batch 2025-B\nCSS-NC2 - Computer Systems Servicing NC II\nOpen"));
        // The CSS batch has no seeded training days, so its card shows a pending setup instead of
        // a day count.
        assertTrue(list, list.contains("3 active learners\nAttendance setup pending"));
        // Attendance of the batch with no training calendar yet.
        Host.click((View) Host.find(Host.root(app), "CSS Batch 2025-B").getParent().getParent(), "Attendance");
        Host.awaitText(app, "The attendance calendar is unavailable. Ask the school administrator to check this batch.");
        assertTrue(app.isCurrentRoute("attendance:" + SchoolServer.TRAINER_BATCH_2));
    }

    @Test
    public void attendanceMarksOutliveProcessDeathAndSaveWithPatch() {
        SchoolServer server = Host.server();
        // The controller is kept so that the activity can later be saved, destroyed and rebuilt
        // from its Bundle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = Host.signIn(controller.get(), "trainer@school.example", "trainer-pass");
        // Another batch's attendance first, then a mark discarded on leaving is gone on return.
        Host.click(app, "Batches");
        Host.awaitText(app, "CSS Batch 2025-B");
        Host.click((View) Host.find(Host.root(app), "CSS Batch 2025-B").getParent().getParent(), "Attendance");
        Host.awaitText(app, "The attendance calendar is unavailable. Ask the school administrator to check this batch.");
        app.onBackPressed();
        Host.click(app, "Attendance");
        // The roster of 23 holds enrolled and dropped learners, and the first page shows 20 of
        // them.
        Host.awaitText(app, "1–20 of 23 learners · 0 unsaved marks");
        Host.tap(app, "Bea Aquino: Late");
        Host.awaitText(app, "Unsaved: Late");
        Host.click(app, "Dashboard");
        // Confirms leaving the screen while the Late mark is unsaved.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.click(app, "Attendance");
        Host.awaitText(app, "1–20 of 23 learners · 0 unsaved marks");
        // Index 1 picks the second training day, which the server later reports as day_number 2.
        Host.select(app, 1);
        Host.await(() -> Host.texts(Host.root(app)).contains("Day 2 · "));
        Host.tap(app, "Search learners");
        Host.type(app, "Find a Learner", "nobody");
        Host.awaitText(app, "No learners match your search.");
        Host.type(app, "Find a Learner", "Reyes");
        Host.awaitText(app, "1–1 of 1 learners · 0 unsaved marks");
        Host.tap(app, "Ana Reyes Cruz: Excused");
        Host.awaitText(app, "Unsaved: Excused");
        Host.tap(app, "Close learner search");
        Host.click(app, "Next learners");
        // The last page, learners 21 to 23, still counts the Excused mark made during the search.
        Host.awaitText(app, "21–23 of 23 learners · 1 unsaved marks");

        // Saves state before the process dies, then builds a new activity from that Bundle. The
        // page, the day and the unsaved mark must all come back.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        controller.pause().stop().destroy();
        MainActivity back = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        Host.awaitText(back, "21–23 of 23 learners · 1 unsaved marks");
        assertTrue(Host.texts(Host.root(back)).contains("Day 2 · "));
        Host.click(back, "Previous learners");
        Host.awaitText(back, "Unsaved: Excused");
        Host.click(back, "Save attendance (1)");
        Host.await(() -> "Attendance saved".equals(Host.title()));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.awaitText(back, "Saved: Excused");
        // Looks up the student's day-2 record in the server tables to prove the PATCH reached
        // them.
        JSONArray days = server.state().optJSONArray("days"), marks = server.state().optJSONArray("attendance");
        String day2 = days.optJSONObject(1).optString("id"), mark = "";
        for (int i = 0; i < marks.length(); i++) {
            JSONObject record = marks.optJSONObject(i);
            if (record.optString("enrollment_id").equals(SchoolServer.ENROLLMENT_A) && record.optString("attendance_day_id").equals(day2)) mark = record.optString("status");
        }
        assertEquals(2, days.optJSONObject(1).optInt("day_number"));
        assertEquals("excused", mark);
    }

    @Test
    public void examClearanceShowsEachLearnersStatus() {
        Host.server();
        MainActivity app = trainer();
        Host.click(app, "Exam Clearance");
        Host.awaitText(app, "Final Exam Clearance");
        String shown = Host.texts(Host.root(app));
        // Final clearance needs the charges fully paid. Five classmates have paid in full, and the
        // student has paid 3,000.00 of 19,500.00, so 17 of the 22 active learners still need to
        // pay.
        assertTrue(shown, shown.contains("Active learners\n22\nAllowed\n5\nPayment required\n17"));
        assertTrue(shown, shown.contains("1–15 of 23 learners · Final Exam"));
        assertTrue(shown, shown.contains("Ana Reyes Cruz\n2025-00142\nFinal Exam\nPayment required"));
        Host.click(app, "First Exam");
        // First Exam needs a quarter of the charges paid. The 6 active classmates whose index mod
        // 4 is 0 have paid nothing, so with the student 15 are allowed and 7 must pay.
        assertTrue(Host.texts(Host.root(app)).contains("Active learners\n22\nAllowed\n15\nPayment required\n7"));
        Host.type(app, "Search learner", "nobody");
        Host.awaitText(app, "No matching learners");
        Host.type(app, "Search learner", "Wes");
        Host.awaitText(app, "Wes Valdez");
        // Wes Valdez is the dropped 22nd classmate, so his row shows an inactive enrollment.
        assertTrue(Host.texts(Host.root(app)).contains("1–1 of 1 learners · First Exam\nWes Valdez\n2025-00221\nFirst Exam\nInactive enrollment"));
    }

    @Test
    public void classroomPostsAnAnnouncementAfterTheConductPolicy() {
        SchoolServer server = Host.server();
        MainActivity app = trainer();
        Host.click(app, "Classroom");
        Host.awaitText(app, "Bring your apron tomorrow");
        Host.click(app, "Post announcement");
        // Posting needs the conduct policy first, and accepting it adds the trainer to the
        // server's conduct table.
        Host.await(() -> "Classroom Conduct Policy".equals(Host.title()));
        Host.find(Host.dialog().getWindow().getDecorView(), "I have read and agree to the Classroom Conduct Policy.").performClick();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.awaitText(app, "New announcement");
        assertTrue(server.state().optJSONObject("conduct").has(SchoolServer.TRAINER_ID));
        Host.click(app, "Post announcement");
        // An empty title and message are refused with a dialog, checked without waiting for the
        // server.
        assertEquals("Complete announcement", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.type(app, "Title", "Practical moved");
        Host.type(app, "Announcement", "Friday's practical starts at 9:00 AM.");
        Host.click(app, "Post announcement");
        Host.await(() -> "Announcement posted".equals(Host.title()));
        Host.awaitText(app, "Practical moved");
        JSONArray posts = server.state().optJSONArray("posts");
        // New posts are appended to the table, so its last row is the post just made.
        JSONObject post = posts.optJSONObject(posts.length() - 1);
        assertEquals("Friday's practical starts at 9:00 AM.", post.optString("content"));
        assertEquals(SchoolServer.TRAINER_BATCH, post.optString("batch_id"));
    }
}
