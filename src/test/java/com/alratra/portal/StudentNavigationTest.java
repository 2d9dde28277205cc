/*
 * Checks the StudentNavigation rules: which section a destination belongs to, how the back history
 * changes on each move, and the parent of each destination.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;

public class StudentNavigationTest {
    private static final String BATCH = "0b6f2c1e-5d4a-4c3b-9a8e-7f6d5c4b3a21";
    private static final String WORK = "1c6f2c1e-5d4a-4c3b-9a8e-7f6d5c4b3a22";
    private static final String CLASSWORK = StudentClassroomRoute.destination(BATCH, "classwork", "todo");
    private static final String COURSEWORK = "student-coursework:" + BATCH + ":" + WORK;

    @Test
    public void groupsDestinationsIntoSections() {
        assertEquals("classroom", StudentNavigation.group(COURSEWORK));
        assertEquals("payments", StudentNavigation.group("payment:abc"));
        assertEquals("account", StudentNavigation.group("tesda:abc"));
        // A coursework route whose work id is not a UUID belongs to no section, and neither does
        // null.
        assertEquals("", StudentNavigation.group("student-coursework:" + BATCH + ":not-a-uuid"));
        assertEquals("", StudentNavigation.group(null));
    }

    @Test
    public void tabsOfOneClassroomCollapseSoBackLeavesIt() {
        Deque<String> history = new ArrayDeque<>();
        // The history is used as a stack with the newest entry at its head; each call passes the
        // destination being left and the one being opened.
        StudentNavigation.remember(history, "classrooms", "student-classroom:" + BATCH);
        // Switching to another tab of the same classroom is expected to add nothing, so only
        // "classrooms" stays in the history.
        StudentNavigation.remember(history, "student-classroom:" + BATCH, CLASSWORK);
        StudentNavigation.remember(history, CLASSWORK, COURSEWORK);
        assertEquals(CLASSWORK, history.peek());
        // Going from the work back to a tab of its own classroom drops the classwork entry and
        // leaves only [classrooms].
        StudentNavigation.remember(history, COURSEWORK, StudentClassroomRoute.destination(BATCH, "my-work", "todo"));
        assertEquals("[classrooms]", history.toString());
        // Going to the classroom list itself empties the history, and a move from home to home
        // adds nothing.
        StudentNavigation.remember(history, CLASSWORK, "classrooms");
        assertEquals("[]", history.toString());
        StudentNavigation.remember(history, "home", "home");
        assertEquals("[]", history.toString());
    }

    @Test
    public void parentsGoUpOneLevel() {
        assertEquals(CLASSWORK, StudentNavigation.parent(COURSEWORK));
        assertEquals("classrooms", StudentNavigation.parent(CLASSWORK));
        assertEquals("finance", StudentNavigation.parent("payment-submissions"));
        assertEquals("home", StudentNavigation.parent("finance"));
        assertEquals("account", StudentNavigation.parent("requirement:x"));
        assertEquals("home", StudentNavigation.parent("notifications"));
    }
}
