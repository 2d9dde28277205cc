/*
 * Maps navigation destination strings to a top-level group, a parent screen and back-stack
 * updates. Classroom routes and coursework routes both resolve to a batch id through
 * classroomBatch, which the other three methods rely on. remember keeps moves within one classroom
 * from piling up back-stack entries.
 */
package com.alratra.portal;

import java.util.Deque;

final class StudentNavigation {
    private StudentNavigation() { }

    static String group(String destination) {
        if (destination == null) return "";
        if (destination.equals("home")) return "home";
        if (destination.equals("classrooms") || destination.equals("grades")
                || !classroomBatch(destination).isEmpty()) return "classroom";
        if (destination.equals("finance") || destination.startsWith("finance:")
                || destination.startsWith("finance-payment:") || destination.startsWith("payment:")
                || destination.equals("submit-payment") || destination.equals("payment-submissions")) return "payments";
        if (destination.equals("account") || destination.equals("profile") || destination.equals("requirements")
                || destination.startsWith("requirement:") || destination.equals("tesda")
                || destination.startsWith("tesda:") || destination.equals("courses")
                || destination.equals("enrollment")) return "account";
        return "";
    }

    /**
     * Coursework routes have the form "student-coursework:<batch>:<id>" and count only when both
     * parts pass StudentClassroomRoute parsing as batch ids. The split limit -1 keeps empty parts,
     * so "x:" yields two parts, one of them empty.
     */
    static String classroomBatch(String destination) {
        StudentClassroomRoute route = StudentClassroomRoute.parse(destination);
        if (route != null) return route.batchId;
        if (destination != null && destination.startsWith("student-coursework:")) {
            String[] parts = destination.substring("student-coursework:".length()).split(":", -1);
            if (parts.length == 2 && StudentClassroomRoute.parse("student-classroom:" + parts[0]) != null
                    && StudentClassroomRoute.parse("student-classroom:" + parts[1]) != null) return parts[0];
        }
        return "";
    }

    /**
     * Going from a classroom to "classrooms" pops that batch's entries plus one "classrooms" entry
     * instead of pushing. Moving between routes of the same batch pops that batch's entries
     * instead of pushing, so Back leaves the classroom in one step. Any other change pushes
     * current unless it equals destination.
     */
    static void remember(Deque<String> history, String current, String destination) {
        String currentBatch = classroomBatch(current);
        if ("classrooms".equals(destination) && !currentBatch.isEmpty()) {
            while (!history.isEmpty() && currentBatch.equals(classroomBatch(history.peek()))) history.pop();
            if ("classrooms".equals(history.peek())) history.pop();
            return;
        }
        StudentClassroomRoute next = StudentClassroomRoute.parse(destination);
        if (next != null && next.batchId.equals(currentBatch)) {
            while (!history.isEmpty() && next.batchId.equals(classroomBatch(history.peek()))) history.pop();
        } else if (!current.equals(destination)) history.push(current);
    }

    /**
     * A coursework route's parent is its batch's classwork tab; a classroom route's parent is the
     * classrooms list. Other payment or account screens fall back to their group root, and
     * anything else to home.
     */
    static String parent(String destination) {
        String batch = classroomBatch(destination);
        if (!batch.isEmpty()) return StudentClassroomRoute.parse(destination) == null
                ? StudentClassroomRoute.destination(batch, "classwork", "todo") : "classrooms";
        String group = group(destination);
        if (group.equals("payments") && !destination.equals("finance")) return "finance";
        if (group.equals("account") && !destination.equals("account")) return "account";
        return "home";
    }
}
