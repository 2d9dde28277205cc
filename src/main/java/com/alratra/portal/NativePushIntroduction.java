/*
 * Keeps at most one active ticket for the current owner/session scope. begin returns a fresh
 * nonzero ticket only when none is active, or 0 when one is already active or the input is empty.
 * finish clears the ticket only when it is given the matching one. A scope change or reset drops
 * the active ticket, while nextTicket keeps counting, so old tickets never match again.
 */
package com.alratra.portal;

// Hands out at most one active ticket per owner/session scope.
final class NativePushIntroduction {
    private String scope = "";
    private long activeTicket;
    private long nextTicket;

    long begin(String owner, String session) {
        if (owner == null || owner.isEmpty() || session == null || session.isEmpty()) {
            return 0L;
        }
        String identity = owner + "\n" + session;
        if (!scope.equals(identity)) {
            scope = identity;
            activeTicket = 0L;
        }
        if (activeTicket != 0L) return 0L;
        activeTicket = ++nextTicket;
        return activeTicket;
    }

    boolean finish(long ticket) {
        if (ticket == 0L || activeTicket != ticket) return false;
        activeTicket = 0L;
        return true;
    }

    void reset() {
        activeTicket = 0L;
        scope = "";
    }
}
