/*
 * Decides which signed-in roles this app serves by an exact, case-sensitive match on three names.
 */
package com.alratra.portal;

final class NativeRoutes {
    private NativeRoutes() {}

    /** The roles that have screens in this app; other accounts use the school website. */
    static boolean allowedRole(String role) {
        return "student".equals(role) || "trainer".equals(role) || "housekeeping".equals(role);
    }
}
