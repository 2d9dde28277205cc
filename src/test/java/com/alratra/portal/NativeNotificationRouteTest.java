/*
 * Checks NativeNotificationRoute.destination, which turns a notification link path into an in-app
 * route for the viewer's role. The route is "name" or "name:id", and an empty string means no
 * screen. Links are refused if they point off the app, are encoded or ambiguous, or belong to
 * another role. sameSession must see both user and session present and equal.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NativeNotificationRouteTest {
    private static final String ID = "0b6f2c1e-5d4a-4c3b-9a8e-7f6d5c4b3a21";
    /**
     * Differs from ID so that a two-id path shows both ids kept in order.
     */
    private static final String OTHER = "1c6f2c1e-5d4a-4c3b-9a8e-7f6d5c4b3a22";

    @Test
    public void mapsEachRolesLinksToItsScreens() {
        assertEquals("school-update:" + ID, NativeNotificationRoute.destination("trainer", "/gallery?post=" + ID));
        assertEquals("submit-payment", NativeNotificationRoute.destination("student", "/student/finance/payments/new"));
        assertEquals("payment:" + ID, NativeNotificationRoute.destination("student", "/student/finance/payments/" + ID));
        assertEquals("requirements", NativeNotificationRoute.destination("student", "/student/requirements"));
        assertEquals("finance:" + ID, NativeNotificationRoute.destination("student", "/student/finance?enrollment_id=" + ID));
        assertEquals(StudentClassroomRoute.destination(ID, "classwork", "todo"),
                NativeNotificationRoute.destination("student", "/student/classroom/" + ID + "/classwork"));
        assertEquals("student-coursework:" + ID + ":" + OTHER,
                NativeNotificationRoute.destination("student", "/student/classroom/" + ID + "/classwork/" + OTHER));
        assertEquals("clearance:" + ID, NativeNotificationRoute.destination("trainer", "/trainer/batches/" + ID + "/exam-clearance"));
        assertEquals("lookup", NativeNotificationRoute.destination("housekeeping", "/togarelease"));
    }

    @Test
    public void refusesLinksThatLeaveTheAppOrAreAmbiguous() {
        // Refused inputs include null, absolute and scheme-relative URLs, dot segments,
        // percent-encoding, a backslash, an unknown or repeated query key, a fragment, a trailing
        // slash, another role's root and a newline.
        for (String href : new String[]{null, "https://evil.example/student", "//evil.example/student", "/student/../trainer",
                "/student/%70rofile", "/student\\profile", "/student/requirements?request=nope",
                "/gallery?post=" + ID + "&post=" + OTHER, "/gallery?post=" + ID + "#top", "/student/classroom/" + ID + "/",
                "/trainer", "/student\n"}) {
            // The href is the failure message so a failing case names itself; String.valueOf
            // covers null.
            assertEquals(String.valueOf(href), "", NativeNotificationRoute.destination("student", href));
        }
        // Roles gate routes: admin gets no gallery route, and trainer cannot open a student path.
        assertEquals("", NativeNotificationRoute.destination("admin", "/gallery?post=" + ID));
        assertEquals("", NativeNotificationRoute.destination("trainer", "/student"));
    }

    @Test
    public void sameSessionNeedsBothValues() {
        assertFalse(NativeNotificationRoute.sameSession("", "", "", ""));
        assertFalse(NativeNotificationRoute.sameSession("ana", "s1", "ana", "s2"));
    }
}
