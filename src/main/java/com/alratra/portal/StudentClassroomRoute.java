package com.alratra.portal;

import java.util.UUID;

/**
 * A student classroom destination: "student-classroom:" + batch id, optionally followed by
 * ":" + tab and ":" + My Work filter. The bare form opens the stream.
 */
final class StudentClassroomRoute {
    private static final String PREFIX = "student-classroom:";
    final String batchId;
    final String tab;
    final String filter;

    private StudentClassroomRoute(String batchId, String tab, String filter) {
        this.batchId = batchId;
        this.tab = tab;
        this.filter = filter;
    }

    /** Null unless the batch id is a canonical UUID and the tab and filter are known ones. */
    static StudentClassroomRoute parse(String destination) {
        if (destination == null || !destination.startsWith(PREFIX)) return null;
        // The -1 keeps empty trailing parts, so "…:classwork:" yields an empty filter, which fails
        // the check below instead of taking the default.
        String[] parts = destination.substring(PREFIX.length()).split(":", -1);
        // More than three parts is refused.
        if (parts.length > 3 || !canonical(parts[0])) return null;
        String tab = parts.length > 1 ? parts[1] : "stream";
        String filter = parts.length > 2 ? parts[2] : "todo";
        // matches tests the whole string, so "my-work" passes and "work" does not.
        if (!tab.matches("stream|classwork|my-work") || !filter.matches("todo|missing|submitted")) return null;
        return new StudentClassroomRoute(parts[0], tab, filter);
    }

    static String destination(String batchId, String tab, String filter) {
        // Always writes all three parts and checks nothing.
        return PREFIX + batchId + ":" + tab + ":" + filter;
    }

    private static boolean canonical(String id) {
        try {
            // The round trip refuses short forms that UUID.fromString still accepts, such as
            // "1-2-3-4-5"; letter case is ignored.
            return UUID.fromString(id).toString().equalsIgnoreCase(id);
        } catch (RuntimeException invalid) {
            return false;
        }
    }
}
