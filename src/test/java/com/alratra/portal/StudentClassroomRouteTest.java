/*
 * Checks how student classroom route strings are parsed and built: the defaults of a bare route, a
 * round trip through destination, and the refusal of malformed routes.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StudentClassroomRouteTest {
    private static final String BATCH = "0b6f2c1e-5d4a-4c3b-9a8e-7f6d5c4b3a21";

    @Test
    public void bareRouteOpensTheStreamAndDestinationsReadBack() {
        StudentClassroomRoute bare = StudentClassroomRoute.parse("student-classroom:" + BATCH);
        assertEquals(BATCH, bare.batchId);
        assertEquals("stream", bare.tab);
        assertEquals("todo", bare.filter);
        StudentClassroomRoute work = StudentClassroomRoute.parse(StudentClassroomRoute.destination(BATCH, "my-work", "missing"));
        assertEquals("my-work", work.tab);
        assertEquals("missing", work.filter);
    }

    @Test
    public void refusesAnythingButACanonicalBatchAndKnownTabs() {
        // Refused in turn: null, no batch, a wrong prefix, a UUID that is not canonical, an
        // unknown tab, an unknown filter and an extra segment.
        for (String refused : new String[]{null, "student-classroom:", "classroom:" + BATCH, "student-classroom:1-1-1-1-1",
                "student-classroom:" + BATCH + ":grades", "student-classroom:" + BATCH + ":my-work:late",
                "student-classroom:" + BATCH + ":stream:todo:x"}) {
            assertNull(refused, StudentClassroomRoute.parse(refused));
        }
    }
}
