/*
 * Exercises the payments screen end to end. It covers per-course balances chosen through a
 * drop-down, a payment with an amount check, a QR download, reference and receipt upload, paging
 * of submission history and proof download. It also covers a rejected-proof re-upload whose draft
 * survives the activity being destroyed and recreated from its saved state. Files the app saves
 * are answered by the save helper, which plays the document picker and reads back the written
 * bytes. Results are read from the server's JSON rows.
 */
package com.alratra.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class FinanceJobTest {
    @Test
    public void showsBalancesPerCourseSubmitsAPaymentAndPagesItsHistory() throws Exception {
        SchoolServer server = Host.server();
        MainActivity app = Host.signIn("student@school.example", "student-pass");
        Host.click(app, "Payments");
        Host.awaitText(app, "Account Summary");
        assertTrue(Host.showing(app, "₱40,500.00"));
        ((Spinner) Host.labelled(app, "Select course account")).setSelection(1);
        Host.awaitText(app, "BPP-NC2");
        assertTrue(Host.showing(app, "₱16,500.00"));
        assertFalse(Host.showing(app, "Tuition balance"));

        // press is used instead of click because the same words may also show as a title, and
        // press matches only an enabled Button.
        Host.press(app, "Submit Payment");
        Host.click(app, "Tuition installment 1");
        Host.type(app, "Amount to Pay (PHP)", "8000");
        // An amount of 8000 is refused with a "Check Payment" notice, and 2500 is accepted on the
        // second try.
        Host.press(app, "Continue to Upload Proof");
        assertEquals("Check Payment", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.type(app, "Amount to Pay (PHP)", "2500");
        Host.press(app, "Continue to Upload Proof");
        Host.press(app, "Download QR Code");
        byte[] qr = save(app, "qr.png");
        // A PNG file starts with the byte 0x89 followed by the letters P, N and G, so the first
        // four bytes show that an image was written.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(qr, 4));
        Host.type(app, "Reference Number", "GC7771234");
        Host.click(app, "Take Photo or Choose File");
        Host.choose("Choose photo or PDF");
        Host.pick(app, "receipt.png", Host.PNG);
        Host.press(app, "Submit Payment");
        Host.await(() -> "Payment Submitted".equals(Host.title()));
        JSONObject payment = Host.row(server, "payments", "reference_no", "GC7771234");
        assertEquals("pending", payment.optString("status"));
        // The 2500 typed in pesos arrives as 250000 cents, allocated to CHARGE_DUE_A, the charge
        // picked as installment 1.
        assertEquals(250000, payment.optLong("amount_cents"));
        assertEquals(SchoolServer.CHARGE_DUE_A, payment.optJSONArray("allocations").optJSONObject(0).optString("charge_id"));
        assertArrayEquals(Host.PNG, server.file(payment.optString("receipt_file")));

        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.awaitText(app, "View Payment Submissions");
        Host.click(app, "View Payment Submissions");
        Host.awaitText(app, "Older Submissions");
        Host.click(app, "Older Submissions");
        Host.awaitText(app, "Newer Submissions");
        // One page back, the older page must list the seeded submission with reference GC700101.
        assertTrue(Host.texts(Host.root(app)).contains(" · GC700101"));
        Host.click(app, "Newer Submissions");
        Host.awaitText(app, "Older Submissions");
        Host.click(app, "View Submission");
        Host.awaitText(app, "GC7771234");
        Host.press(app, "Download Proof");
        assertArrayEquals(Host.PNG, save(app, "proof.png"));
    }

    @Test
    public void reuploadsProofWithADraftKeptAcrossProcessDeath() {
        SchoolServer server = Host.server();
        // Without the server's "today", the payment date is bounded by the device date.
        server.withoutToday();
        // Builds the activity here instead of through Host.signIn, to keep the controller needed
        // to save state and destroy the activity.
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = run.get();
        Host.type(app, "Email or username", "student@school.example");
        Host.type(app, "Password", "student-pass");
        Host.click(app, "Sign in");
        Host.awaitText(app, "Re-upload Payment Proof");
        Host.click(app, "Re-upload Payment Proof");
        Host.awaitText(app, "The receipt photo is blurred. Upload a clearer copy.");
        Host.press(app, "Re-upload Payment Proof");
        Host.press(app, "Continue to Upload Proof");
        Host.type(app, "Reference Number", "BPI-55999");
        Host.click(app, "Take Photo or Choose File");
        Host.choose("Take a photo");
        Host.pick(app, "", Host.PNG);

        // Saving the bundle and then destroying the activity mimics the process being killed. The
        // activity restored from it must bring back the upload step, the typed reference and the
        // picked photo, now offered as Replace Proof.
        Bundle saved = new Bundle();
        run.saveInstanceState(saved);
        run.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        Host.awaitText(again, "Upload Proof of Payment");
        assertEquals("BPI-55999", ((EditText) Host.labelled(again, "Reference Number")).getText().toString());
        assertTrue(Host.showing(again, "Replace Proof"));
        Host.press(again, "Submit Payment");
        Host.await(() -> "Payment Submitted".equals(Host.title()));
        JSONObject payment = Host.row(server, "payments", "id", SchoolServer.REUPLOAD_PAYMENT);
        assertEquals("pending", payment.optString("status"));
        // The re-upload keeps the same payment row, now at revision 2 with its status back to
        // pending and the new reference and receipt.
        assertEquals(2, payment.optInt("revision"));
        assertEquals("BPI-55999", payment.optString("reference_no"));
        assertArrayEquals(Host.PNG, server.file(payment.optString("receipt_file")));
    }

    /** Answers the app's "save as" request as the document picker would; returns what it wrote. */
    private static byte[] save(MainActivity app, String name) throws Exception {
        // Host.pick takes the next queued request, so this first waits for the app's
        // create-document request and then answers it with an empty file.
        Host.await(() -> Shadows.shadowOf(app).peekNextStartedActivityForResult() != null);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, Shadows.shadowOf(app).peekNextStartedActivityForResult().intent.getAction());
        Host.pick(app, name, new byte[0]);
        assertEquals("File saved", Host.title());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        // Host.pick placed the file at this path in the cache's photos folder, so the read returns
        // only the bytes the app wrote through the returned uri.
        return Files.readAllBytes(new File(app.getCacheDir(), "photos/" + name).toPath());
    }
}
