/*
 * Gives static predicates that decide whether a notification error ends the account binding and
 * whether a notification may be shown to the signed-in user.
 */
package com.alratra.portal;

final class NativeNotificationPolicy {
    private NativeNotificationPolicy() {}

    static boolean terminalIdentity(int statusCode, String code) {
        // Only a 403 carrying one of these two codes counts as terminal.
        return statusCode == 403 && ("account_inactive".equals(code) || "website_only".equals(code));
    }

    static boolean currentBinding(
        String expectedUser,
        String expectedSession,
        String currentUser,
        String currentSession,
        boolean signedIn
    ) {
        return signedIn &&
            expectedUser != null && !expectedUser.isEmpty() &&
            expectedSession != null && !expectedSession.isEmpty() &&
            expectedUser.equals(currentUser) &&
            expectedSession.equals(currentSession);
    }

    static boolean canDisplay(
        String userId,
        String userRole,
        String targetUserId,
        boolean signedIn,
        boolean consented,
        boolean permission
    ) {
        // All three flags must hold, the target must equal a non-empty user id, and the role must
        // be student, trainer or housekeeping.
        return signedIn && consented && permission &&
            userId != null && !userId.isEmpty() && userId.equals(targetUserId) &&
            ("student".equals(userRole) || "trainer".equals(userRole) || "housekeeping".equals(userRole));
    }
}
