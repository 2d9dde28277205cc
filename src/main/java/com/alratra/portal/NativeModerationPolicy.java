/*
 * Gives static checks for moderation actions: matching a user and session, accepting a versioned
 * agreement, validating report targets and reasons, and reading submission status.
 */
package com.alratra.portal;

import java.util.UUID;

final class NativeModerationPolicy {
    private NativeModerationPolicy() {}

    /**
     * Both expected values must be non-empty; a null actual value never matches.
     */
    static boolean sameIdentity(String expectedUser, String expectedSession, String actualUser, String actualSession) {
        return expectedUser != null && !expectedUser.isEmpty() && expectedSession != null && !expectedSession.isEmpty()
            && expectedUser.equals(actualUser) && expectedSession.equals(actualSession);
    }
    static boolean canAccept(boolean available, String version, boolean agree) {
        return available && agree && version != null && !version.trim().isEmpty() && version.length() <= 80;
    }
    static boolean target(String targetType, String targetId, String batchId) {
        if (!"post".equals(targetType) && !"coursework".equals(targetType) && !"module".equals(targetType)
            && !"submission".equals(targetType) && !"feedback".equals(targetType)) return false;
        // Ids must round-trip through UUID.fromString unchanged apart from case, which rejects
        // short forms the parser accepts, such as "1-2-3-4-5". A null id throws inside the try and
        // yields false.
        try {
            return UUID.fromString(targetId).toString().equalsIgnoreCase(targetId)
                && UUID.fromString(batchId).toString().equalsIgnoreCase(batchId);
        } catch (RuntimeException e) { return false; }
    }
    static boolean author(String targetType, boolean available) {
        return available && !"module".equals(targetType);
    }
    static boolean received(String statusValue) {
        return "submitted".equals(statusValue) || "under_review".equals(statusValue);
    }
    static boolean report(String reason, String details) {
        if (!"harassment".equals(reason) && !"sexual_content".equals(reason) && !"violence".equals(reason)
            && !"privacy".equals(reason) && !"spam".equals(reason) && !"other".equals(reason)) return false;
        if (details == null) return false;
        String value = details.trim();
        // Length is counted in code points after trimming, so a character outside the Basic
        // Multilingual Plane counts once; 10 to 2000 passes.
        int length = value.codePointCount(0, value.length());
        return length >= 10 && length <= 2000;
    }
}
