/*
 * Checks how StudentCourseworkPolicy classifies one item of classwork for a student at a fixed
 * moment. It checks the flags (missing, to-do, submitted, window and attempt state), the label and
 * the action offered. Every case goes through one helper that fixes the clock and the ninth
 * argument.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;

public class StudentCourseworkPolicyTest {
    /**
     * Every date below is read against this instant, so a due time of 14 December is already past.
     */
    private static final Instant NOW = Instant.parse("2026-12-15T08:00:00Z");

    private static StudentCourseworkPolicy policy(String type, String status, String submittedAt, String due,
                                                  String opens, String closes, String started, int limit) {
        return new StudentCourseworkPolicy(type, status, submittedAt, due, opens, closes, started, limit, true, NOW);
    }

    @Test
    public void overdueUnsubmittedWorkIsMissingAndToDo() {
        StudentCourseworkPolicy missing = policy("assignment", "", "", "2026-12-14T00:00:00Z", "", "", "", 0);
        assertTrue(missing.missing && missing.todo && !missing.submitted);
        assertEquals("Missing · overdue", missing.label);
        assertEquals("Open Missing Work", missing.action);
        // A quiz with no due date but a closing time in the past counts as missing as well.
        StudentCourseworkPolicy closesInstead = policy("quiz", "", "", "", "", "2026-12-14T00:00:00Z", "", 0);
        assertTrue(closesInstead.missing);
        assertEquals("Review Closed Work", closesInstead.action);
    }

    @Test
    public void returnedWorkStaysToDoAndIsNotSubmitted() {
        StudentCourseworkPolicy returned = policy("activity", "returned", "2026-12-10T00:00:00Z", "2026-12-01T00:00:00Z", "", "", "", 0);
        assertTrue(returned.todo && !returned.submitted && !returned.missing);
        assertEquals("Returned · correction needed", returned.label);
        assertEquals("Revise Work", returned.action);
        StudentCourseworkPolicy submitted = policy("assignment", "", "2026-12-10T00:00:00Z", "", "", "", "", 0);
        assertTrue(submitted.submitted && !submitted.todo);
        assertEquals("View Submission", submitted.action);
        assertEquals("View Submission", policy("quiz", "graded", "", "", "", "", "", 0).action);
    }

    @Test
    public void quizWindowsAndAttemptTime() {
        // It opens after NOW and closes before it, so both flags are true, and the expected action
        // is the not-open one.
        StudentCourseworkPolicy notOpen = policy("examination", "", "", "", "2026-12-16T00:00:00Z", "2026-12-14T00:00:00Z", "", 0);
        assertTrue(notOpen.notOpen && notOpen.closed);
        assertEquals("View Opening Details", notOpen.action);
        // The attempt started 20 minutes before NOW with a 30-minute limit, so it runs until
        // 08:10.
        StudentCourseworkPolicy running = policy("quiz", "assigned", "", "", "", "", "2026-12-15T07:40:00Z", 30);
        assertTrue(running.inProgress && !running.attemptExpired);
        assertEquals("Continue Quiz", running.action);
        // Started at 07:29:59, the 30-minute limit ended at 07:59:59, one second before NOW, and
        // that already counts as expired.
        StudentCourseworkPolicy expired = policy("quiz", "assigned", "", "", "", "", "2026-12-15T07:29:59Z", 30);
        assertTrue(expired.attemptExpired);
        assertEquals("Attempt time ended", expired.label);
        assertEquals("Review Closed Work", expired.action);
        assertEquals("Open Quiz", policy("quiz", "", "", "", "", "", "", 0).action);
        // Material stays out of to-do and missing even though its due date is past.
        StudentCourseworkPolicy material = policy("material", "", "", "2026-12-01T00:00:00Z", "", "", "", 0);
        assertFalse(material.todo || material.missing || material.submitted);
        assertEquals("View Material", material.action);
    }
}
