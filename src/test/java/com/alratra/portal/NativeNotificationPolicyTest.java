/*
 * Table checks for NativeNotificationPolicy's pure predicates and NativePushIntroduction's ticket
 * bookkeeping. The policy tests fix which server refusals end an identity, when a reply still
 * belongs to the caller, and when an alert may be shown. The ticket test walks begin, finish and
 * reset through their stale and duplicate cases.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeNotificationPolicyTest {
    @Test
    public void onlyAClosedOrWebsiteOnlyAccountEndsTheIdentity() {
        // Only a 403 with account_inactive or website_only ends the identity; the same reason with
        // 401, or another 403 reason, does not.
        assertTrue(NativeNotificationPolicy.terminalIdentity(403, "account_inactive"));
        assertTrue(NativeNotificationPolicy.terminalIdentity(403, "website_only"));
        assertFalse(NativeNotificationPolicy.terminalIdentity(403, "conduct_required"));
        assertFalse(NativeNotificationPolicy.terminalIdentity(401, "account_inactive"));
    }

    @Test
    public void aReplyAppliesOnlyToTheSignedInUserAndSessionThatAsked() {
        // The asking user and session must equal the current ones and the flag must be true; equal
        // empty ids still fail.
        assertTrue(NativeNotificationPolicy.currentBinding("u1", "s1", "u1", "s1", true));
        assertFalse(NativeNotificationPolicy.currentBinding("u1", "s1", "u1", "s1", false));
        assertFalse(NativeNotificationPolicy.currentBinding("u1", "s1", "u1", "s2", true));
        assertFalse(NativeNotificationPolicy.currentBinding("u1", "s1", "u2", "s1", true));
        assertFalse(NativeNotificationPolicy.currentBinding("", "", "", "", true));
    }

    @Test
    public void anAlertShowsOnlyForItsSignedInOptedInRecipientWithPermission() {
        // Arguments are the recipient, role, signed-in user and three flags, all of which must be
        // true. Here the student and housekeeping roles pass, admin fails, and a null, different
        // or empty user refuses.
        assertTrue(NativeNotificationPolicy.canDisplay("u1", "student", "u1", true, true, true));
        assertTrue(NativeNotificationPolicy.canDisplay("u1", "housekeeping", "u1", true, true, true));
        assertFalse(NativeNotificationPolicy.canDisplay("u1", "admin", "u1", true, true, true));
        assertFalse(NativeNotificationPolicy.canDisplay("u1", "student", "u2", true, true, true));
        assertFalse(NativeNotificationPolicy.canDisplay("u1", "student", null, true, true, true));
        assertFalse(NativeNotificationPolicy.canDisplay("", "student", "", true, true, true));
        assertFalse(NativeNotificationPolicy.canDisplay("u1", "student", "u1", false, true, true));
        assertFalse(NativeNotificationPolicy.canDisplay("u1", "student", "u1", true, false, true));
        assertFalse(NativeNotificationPolicy.canDisplay("u1", "student", "u1", true, true, false));
    }

    @Test
    public void theOfferHoldsOneTicketPerScopeAndOlderTicketsGoStale() {
        NativePushIntroduction offer = new NativePushIntroduction();
        // An empty user yields 0, meaning no ticket; 0 is never finishable.
        assertEquals(0L, offer.begin("", "s1"));
        long first = offer.begin("u1", "s1");
        assertNotEquals(0L, first);
        // Only one open ticket per scope, so a second begin returns 0; a ticket finishes true
        // once, then false.
        assertEquals(0L, offer.begin("u1", "s1"));
        assertFalse(offer.finish(0L));
        assertTrue(offer.finish(first));
        assertFalse(offer.finish(first));

        long before = offer.begin("u1", "s1");
        // Beginning for another scope makes the earlier ticket stale, and reset makes the current
        // one stale too.
        long other = offer.begin("u2", "s2");
        assertNotEquals(0L, other);
        assertFalse(offer.finish(before));
        offer.reset();
        assertFalse(offer.finish(other));
        long after = offer.begin("u2", "s2");
        // A ticket issued after reset differs from the one reset, so the stale one cannot finish
        // it.
        assertNotEquals(other, after);
        assertTrue(offer.finish(after));
    }
}
