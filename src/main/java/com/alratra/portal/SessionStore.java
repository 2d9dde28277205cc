/*
 * Reads and writes two JSON strings, session and user, in the "portal_session" preferences. A
 * session counts only while its accessToken is non-empty, and userId is "" otherwise. Missing or
 * unparsable data reads as an empty object. Methods lock their own instance, so separate stores
 * share the file but not the lock.
 */
package com.alratra.portal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in session and user, kept in private preferences so they outlive the process. Every
 * read goes to the preferences, so stores made for a service and for the activity see one session.
 */
final class SessionStore {
    private final SharedPreferences preferences;

    SessionStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("portal_session", Context.MODE_PRIVATE);
    }

    /** Never null: signed out gives an empty object. */
    synchronized JSONObject session() { return read("session"); }

    synchronized JSONObject user() { return read("user"); }

    synchronized boolean hasSession() { return !Ui.s(session(), "accessToken").isEmpty(); }

    /** "" when signed out. */
    synchronized String userId() { return hasSession() ? Ui.s(user(), "id") : ""; }

    /**
     * Unlike userId, this does not check the session and returns whatever user is stored.
     */
    synchronized String role() { return Ui.s(user(), "role"); }

    synchronized String fullName() { return Ui.first(user(), "full_name", "name", "email"); }

    synchronized void save(JSONObject session, JSONObject user) {
        // Both keys go in one edit, so they are committed together.
        preferences.edit().putString("session", session.toString()).putString("user", user.toString()).apply();
    }

    synchronized void clear() {
        // Once the accessToken is gone, hasSession is false and userId is "".
        preferences.edit().remove("session").remove("user").apply();
    }

    private JSONObject read(String key) {
        try {
            return new JSONObject(preferences.getString(key, "{}"));
        } catch (Exception damaged) {
            return new JSONObject();
        }
    }
}
