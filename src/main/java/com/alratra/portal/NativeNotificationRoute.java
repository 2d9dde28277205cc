/*
 * Turns a relative notification link into a native screen route string for a role, and also checks
 * that an owner/session pair matches an expected one. destination first rejects malformed or
 * ambiguous hrefs with plain text checks. It then parses the link with URI and rejects absolute
 * links, links with an authority, percent-encoded paths and paths that are not normalized. Next it
 * decodes the query into a map and matches the path against per-role tables. Any rejection,
 * unmatched path or thrown exception yields "", so callers can treat "" as meaning there is no
 * native destination.
 */
package com.alratra.portal;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class NativeNotificationRoute {
    private NativeNotificationRoute() {
    }

    /**
     * True only when both expected values are non-null and non-empty and equal the given owner and
     * session, so an empty expected pair never matches, not even empty arguments.
     */
    static boolean sameSession(
            String expectedOwner,
            String expectedSession,
            String owner,
            String session
    ) {
        return expectedOwner != null
                && !expectedOwner.isEmpty()
                && expectedSession != null
                && !expectedSession.isEmpty()
                && expectedOwner.equals(owner)
                && expectedSession.equals(session);
    }

    /**
     * Checks only the 8-4-4-4-12 hex layout, in either letter case; null gives false.
     */
    private static boolean uuid(String value) {
        return value != null && value.matches(
                "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}"
                        + "-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
        );
    }

    // Maps a relative notification link to a native screen route; returns "" when it is not recognised.
    static String destination(String role, String href) {
        // The link must start with a single "/", because "//host" would parse as an authority; it
        // must also contain no backslash or control characters and be at most 2048 characters.
        if (!NativeRoutes.allowedRole(role)
                || href == null
                || href.length() > 2048
                || !href.startsWith("/")
                || href.startsWith("//")
                || href.contains("\\")
                || href.chars().anyMatch(c -> c < 32 || c == 127)) {
            return "";
        }
        try {
            URI uri = new URI(href);
            // Rejecting any "%" in the raw path, and any path that normalize() changes, stops
            // forms such as "/student/../trainer" or encoded separators from reaching the exact
            // and prefix matches below.
            if (uri.isAbsolute()
                    || uri.getRawAuthority() != null
                    || uri.getRawPath() == null
                    || uri.getRawPath().contains("%")
                    || !uri.normalize().getRawPath().equals(uri.getRawPath())) {
                return "";
            }
            String path = uri.getRawPath();
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                // With limit -1, empty parts are kept, so "?a=1&" adds an entry with the empty key
                // "".
                for (String part : uri.getRawQuery().split("&", -1)) {
                    String[] pair = part.split("=", 2);
                    String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8.name());
                    String value = pair.length == 2
                            ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name())
                            : "";
                    // A repeated key such as "?post=x&post=y" rejects the whole link instead of
                    // picking one of the values.
                    if (query.put(key, value) != null) {
                        return "";
                    }
                }
            }
            // This case is open to every allowed role, but it needs exactly one query parameter,
            // post holding a UUID, and no fragment; "/gallery?post=<uuid>&x=1" falls through and
            // ends as "".
            if (path.equals("/gallery") && query.size() == 1
                    && uuid(query.get("post")) && uri.getRawFragment() == null) {
                return "school-update:" + query.get("post");
            }
            if (role.equals("student")) {
                if (path.equals("/student")) {
                    return "home";
                }
                if (path.equals("/student/profile")) {
                    return "profile";
                }
                if (path.equals("/student/enroll")) {
                    return "courses";
                }
                if (path.equals("/student/notifications")) {
                    return "notifications";
                }
                if (path.equals("/student/requirements")) {
                    // An absent parameter opens the list screen; a value that is present but not a
                    // UUID rejects the link rather than falling back to the list.
                    String request = query.get("request");
                    return request == null ? "requirements"
                            : uuid(request) ? "requirement:" + request : "";
                }
                if (path.equals("/student/requirements/tesda")) {
                    String enrollment = query.get("enrollment");
                    return enrollment == null ? "tesda"
                            : uuid(enrollment) ? "tesda:" + enrollment : "";
                }
                if (path.equals("/student/finance/payments/new")) {
                    return "submit-payment";
                }
                if (path.equals("/student/finance/payments")) {
                    return "payment-submissions";
                }
                // Runs after the exact "/new" and list matches, so "new" is never taken as an id;
                // the rest of the path must be a single UUID.
                if (path.startsWith("/student/finance/payments/")) {
                    String payment = path.substring("/student/finance/payments/".length());
                    return uuid(payment) ? "payment:" + payment : "";
                }
                if (path.equals("/student/finance")) {
                    String enrollment = query.get("enrollment_id");
                    return enrollment == null ? "finance"
                            : uuid(enrollment) ? "finance:" + enrollment : "";
                }
                // "/student/classroom/<id>/classwork" splits into "", "student", "classroom", id,
                // "classwork", which is length 5; a trailing slash adds an empty last part that
                // matches none of the cases.
                String[] parts = path.split("/", -1);
                if (parts.length >= 4
                        && parts[1].equals("student")
                        && parts[2].equals("classroom")
                        && uuid(parts[3])) {
                    if (parts.length == 4) {
                        return "student-classroom:" + parts[3];
                    }
                    if (parts.length == 5 && parts[4].equals("classwork")) {
                        return StudentClassroomRoute.destination(parts[3], "classwork", "todo");
                    }
                    if (parts.length == 6
                            && parts[4].equals("classwork")
                            && uuid(parts[5])) {
                        return "student-coursework:" + parts[3] + ":" + parts[5];
                    }
                }
            } else if (role.equals("trainer")) {
                if (path.equals("/trainer") || path.equals("/trainer/dashboard")) {
                    return "home";
                }
                if (path.equals("/trainer/batches")) {
                    return "batches";
                }
                if (path.equals("/trainer/notifications")) {
                    return "notifications";
                }
                String[] parts = path.split("/", -1);
                if (parts.length >= 4
                        && parts[1].equals("trainer")
                        && parts[2].equals("batches")
                        && uuid(parts[3])) {
                    // For trainers, both the bare batch path and its "attendance" subpath open the
                    // same attendance route.
                    if (parts.length == 4) {
                        return "attendance:" + parts[3];
                    }
                    if (parts.length == 5 && parts[4].equals("attendance")) {
                        return "attendance:" + parts[3];
                    }
                    if (parts.length == 5
                            && (parts[4].equals("classroom") || parts[4].equals("classwork"))) {
                        return "classroom:" + parts[3];
                    }
                    if (parts.length == 5
                            && (parts[4].equals("clearance")
                            || parts[4].equals("exam-clearance"))) {
                        return "clearance:" + parts[3];
                    }
                }
            } else {
                // Reached for any allowed role other than student or trainer.
                if (path.equals("/togarelease")) {
                    return "lookup";
                }
                if (path.equals("/togarelease/notifications")) {
                    return "notifications";
                }
            }
        } catch (Exception ignored) {
            // URISyntaxException from parsing and decoding errors from bad query escapes both end
            // up here.
            return "";
        }
        return "";
    }
}
