/*
 * Walks a student whose conduct is already accepted through the class stream, the classwork module
 * list and the My Work missing filter. It then turns in past-due work and edits that work to add
 * an attachment. Server rows confirm a late status and the attached file's name.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ClassroomJobTest {
    @Test
    public void streamClassworkMyWorkAndTurningInWork() {
        SchoolServer server = Host.server();
        // Accepting conduct first skips the policy gate that ClassroomConductJobTest exercises.
        server.acceptConduct(SchoolServer.STUDENT_ID);
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        Host.click(app, "Classroom");
        Host.awaitText(app, "Open Classroom");
        Host.click(app, "Open Classroom");
        Host.awaitText(app, "Welcome to BPP Batch 2025-A");
        Host.click(app, "Classwork");
        Host.click(app, "Module 1 · Baking tools and equipment · 4 item(s)  ▾");
        assertTrue(Host.showing(app, "Inventory of baking tools"));
        Host.click(app, "My Work");
        Host.click(app, "Missing\n1");
        Host.awaitText(app, "Kitchen sanitation checklist");
        Host.click(app, "Open Missing Work");
        Host.awaitText(app, "Turn In");
        Host.click(app, "Turn In");
        assertEquals("Add your work", Host.title());
        // The first Turn In has no answer or file, so the app asks for work; dismissing the notice
        // returns to the form.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.type(app, "Answer / Notes", "Checklist done for the week.");
        Host.click(app, "Turn In");
        Host.await(() -> "Work Turned In".equals(Host.title()));
        // The item behind PAST_DUE_ID is turned in after it is due, so its submission row reads
        // late.
        assertEquals("late", Host.row(server, "submissions", "coursework_id", SchoolServer.PAST_DUE_ID).optString("status"));

        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.click(app, "Edit Submission");
        Host.click(app, "Attach Photo or PDF");
        Host.choose("Choose photo or PDF");
        // The picker writes these bytes under the cache's photos folder and hands the app a
        // FileProvider uri; only the stored name is checked afterwards.
        Host.pick(app, "checklist.pdf", "%PDF-1.4 checklist".getBytes());
        Host.click(app, "Save Changes");
        Host.await(() -> "Work Turned In".equals(Host.title()));
        JSONArray files = Host.row(server, "submissions", "coursework_id", SchoolServer.PAST_DUE_ID).optJSONArray("file_attachments");
        assertEquals("checklist.pdf", files.optJSONObject(0).optString("name"));
    }
}
