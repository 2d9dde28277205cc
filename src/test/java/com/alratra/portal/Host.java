/*
 * Provides shared plumbing for the job tests: a freshly reset SchoolServer with OkHttp as the
 * JVM's URL handler, sign-in, and screen actions by visible text, label or content description.
 * Every action idles the main looper afterwards, so posted UI work is done before the next step.
 * await also polls wall time, which lets background requests finish. Views are searched depth
 * first and only while visible, so hidden screens never match. Dialog helpers act on the latest
 * AlertDialog while it shows, and picker helpers answer the next activity-for-result request the
 * app started.
 */
package com.alratra.portal;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import schoolserver.SchoolServer;

/** The app's host for tests: the stand-in server, the platform's URL handler and screen helpers. */
final class Host {
    /**
     * Set once the URL stream handler factory is installed, because the JVM accepts that factory
     * only one time.
     */
    private static boolean urlHandler;

    private Host() {}

    /** A freshly seeded stand-in server; OkHttp plays the platform's URL handler, as on Android. */
    static synchronized SchoolServer server() {
        if (!urlHandler) {
            // A second setURLStreamHandlerFactory call in one JVM throws an Error; it is swallowed
            // so that later tests reuse the handler already installed.
            try {
                URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            } catch (Error alreadySet) {
                // Set by an earlier sandbox of this JVM.
            }
            urlHandler = true;
        }
        // Each test's app has its own cache folder; FileProvider would keep the first one's roots.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new java.util.HashMap<>());
        // reset reseeds the data, so each test starts from the same rows whatever earlier tests
        // changed.
        SchoolServer server = SchoolServer.start();
        server.reset();
        return server;
    }

    /** The server's first row of a table whose key has the value, or null. */
    static JSONObject row(SchoolServer server, String table, String key, String value) {
        JSONArray rows = server.state().optJSONArray(table);
        // Scans in order and returns the first row whose key, read as a string through optString,
        // equals the value; later duplicates are never seen.
        for (int i = 0; i < rows.length(); i++) if (value.equals(rows.optJSONObject(i).optString(key))) return rows.optJSONObject(i);
        return null;
    }

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static MainActivity signIn(String login, String password) { return signIn(start(), login, password); }

    /** Signs in on the form the activity shows. */
    static MainActivity signIn(MainActivity activity, String login, String password) {
        type(activity, "Email or username", login);
        type(activity, "Password", password);
        click(activity, "Sign in");
        // Sign-in counts as done once the activity has left the "" route and no "Loading…" text
        // shows.
        await(() -> !activity.isCurrentRoute("") && !showing(activity, "Loading…"));
        return activity;
    }

    /** Runs the main looper until the condition holds, while the app's requests run. */
    static void await(BooleanSupplier condition) { await(condition, "Timed out waiting on the app"); }

    static void await(BooleanSupplier condition, String failure) {
        // Gives the app up to 20 seconds; each round idles the main looper, checks the condition,
        // then sleeps 15 ms so request threads can post their results.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, which ends the loop with the given message.
            if (System.currentTimeMillis() > end) fail(failure);
            try {
                Thread.sleep(15);
            } catch (InterruptedException stop) {
                // An interrupt becomes a test failure instead of another round.
                throw new AssertionError(stop);
            }
        }
    }

    static void awaitText(MainActivity activity, String text) { await(() -> showing(activity, text)); }

    static boolean showing(MainActivity activity, String text) { return find(root(activity), text) != null; }

    static View root(MainActivity activity) { return activity.getWindow().getDecorView(); }

    static void click(MainActivity activity, String text) { click(root(activity), text); }

    /** Taps text inside one part of the screen: one card, or a dialog's ({@link #dialogRoot()}). */
    static void click(View scope, String text) {
        // Waits for the text first, so a tap right after a screen change or a network load does
        // not fail; find matches the whole text only.
        await(() -> find(scope, text) != null, "No \"" + text + "\" on screen");
        View target = find(scope, text);
        // A label inside a clickable row is tapped through that row.
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the enabled button with this text, where a title may show the same words. */
    static void press(MainActivity activity, String text) {
        // Only visible, enabled Buttons whose whole text matches count, so a disabled copy or a
        // title with the same words is skipped.
        View button = first(root(activity), view -> view instanceof Button && view.isEnabled() && text.contentEquals(((Button) view).getText()));
        assertNotNull("No button \"" + text + "\"", button);
        button.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view described by this label (its content description), e.g. a Spinner. */
    static View labelled(MainActivity activity, String label) { return first(root(activity), View.class, label); }

    private static View first(View view, Predicate<View> match) {
        // A view that is not VISIBLE is skipped with its whole subtree, so GONE or INVISIBLE parts
        // never match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void type(MainActivity activity, String label, String value) { type(root(activity), label, value); }

    static void type(View root, String label, String value) {
        EditText input = first(root, EditText.class, label);
        assertNotNull("No field " + label, input);
        // setText runs the field's text watchers much as typing would, but changes no focus.
        input.setText(value);
    }

    /** Taps the view whose content description is the given one (an icon, a mark button). */
    static void tap(MainActivity activity, String description) {
        View view = first(root(activity), View.class, description);
        assertNotNull("Nothing described \"" + description + "\"", view);
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the screen's first drop-down, as the user would. */
    static void select(MainActivity activity, int position) {
        // A null description makes this the first Spinner in depth-first order, whatever its
        // content description.
        Spinner spinner = first(root(activity), Spinner.class, null);
        assertNotNull("No drop-down", spinner);
        spinner.setSelection(position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the picker the app opened last, as the camera or the document picker would: writes
     * the file and returns it to the app.
     */
    static void pick(MainActivity activity, String name, byte[] bytes) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Each call takes the next started-for-result request, so one pick answers one request,
        // oldest first.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        try {
            // A camera request carries its own output uri, so the bytes go there, the name is
            // ignored and the result has no data. Any other request gets a file in the cache's
            // photos folder, served through the app's FileProvider authority, and its uri returns
            // as the result data.
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
                write(activity, request.getParcelableExtra(MediaStore.EXTRA_OUTPUT), bytes);
                shadow.receiveResult(request, Activity.RESULT_OK, null);
            } else {
                File file = new File(activity.getCacheDir(), "photos/" + name);
                // The photos folder must exist inside the FileProvider's roots before
                // getUriForFile and the write below can use it.
                file.getParentFile().mkdirs();
                Uri uri = FileProvider.getUriForFile(activity, "com.alratra.portal.files", file);
                write(activity, uri, bytes);
                shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
            }
        } catch (Exception failed) {
            throw new AssertionError(failed);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(MainActivity activity, Uri uri, byte[] bytes) throws Exception {
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
    }

    /** A small real PNG picture. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** The latest dialog still showing, or null. */
    static AlertDialog dialog() {
        // getLatestDialog keeps returning the last dialog shown even after it closes, hence the
        // isShowing check.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
    }

    /** The showing dialog's views. */
    static View dialogRoot() { return dialog().getWindow().getDecorView(); }

    /** The showing dialog's title, or "". */
    static String title() {
        AlertDialog dialog = dialog();
        // The title comes from the shadow as the app set it; with no dialog showing the result is
        // "".
        return dialog == null ? "" : String.valueOf(Shadows.shadowOf(dialog).getTitle());
    }

    static void answer(int button) {
        AlertDialog dialog = dialog();
        assertNotNull("No dialog", dialog);
        dialog.getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the showing dialog's list, e.g. "Choose photo or PDF". */
    static void choose(String item) {
        // Waits for a list dialog, since the chooser may appear only after the triggering tap
        // returns.
        await(() -> dialog() != null && dialog().getListView() != null, "No list to choose from");
        ShadowAlertDialog shown = Shadows.shadowOf(dialog());
        // Items match by exact string; a missing item gives -1 and fails with its name.
        int index = java.util.Arrays.asList(shown.getItems()).indexOf(item);
        assertNotEquals("No item " + item, -1, index);
        shown.clickOnItem(index);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text on screen, one a line. */
    static String texts(View view) {
        List<String> lines = new ArrayList<>();
        collect(view, lines);
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so each line is one non-empty, visible TextView text in
        // depth-first order, with Buttons and fields counted as TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) lines.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), lines);
        }
    }

    /** The first view of the type under the root, or null. */
    static <T extends View> T first(View view, Class<T> type) { return first(view, type, null); }

    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the whole displayed text, so a part of it, or text missing a line
        // break such as "Missing\n1", does not match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of a type, with that content description unless it is null. */
    static <T extends View> T first(View view, Class<T> type, String description) {
        // Narrows the generic walk by type and, when given, by an exact content description; a
        // view without a description matches only when description is null.
        return type.cast(first(view, found -> type.isInstance(found) && (description == null
                || found.getContentDescription() != null && description.contentEquals(found.getContentDescription()))));
    }
}
