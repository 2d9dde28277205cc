/*
 * Table checks for NativeModerationPolicy's report rules and MobileUrlPolicy's URL checks. The URL
 * checks cover which API URLs are allowed and which image URLs count as public.
 */
package com.alratra.portal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** NativeModerationPolicy and MobileUrlPolicy. */
public class PolicyRulesTest {
    private static final String ID = "0b6f2c1e-5d4a-4c3b-9a8e-7f6d5c4b3a21";

    @Test
    public void moderationTargetsReasonsAndAcceptance() {
        // The id comparison ignores case. An unknown kind, a malformed id or a null id is refused.
        assertTrue(NativeModerationPolicy.target("feedback", ID.toUpperCase(), ID));
        assertFalse(NativeModerationPolicy.target("grade", ID, ID));
        assertFalse(NativeModerationPolicy.target("post", "1-1-1-1-1", ID));
        assertFalse(NativeModerationPolicy.target("post", ID, null));
        assertFalse(NativeModerationPolicy.author("module", true));
        // Ten emoji padded with spaces pass for "spam", the nine-character "too short" fails, and
        // "rude" fails even with long details.
        assertTrue(NativeModerationPolicy.report("spam", "  " + "😀".repeat(10) + "  "));
        assertFalse(NativeModerationPolicy.report("spam", "too short"));
        assertFalse(NativeModerationPolicy.report("rude", "long enough details here"));
        // Blank text and 81 characters are both refused.
        assertFalse(NativeModerationPolicy.canAccept(true, "   ", true));
        assertFalse(NativeModerationPolicy.canAccept(true, "v".repeat(81), true));
        assertTrue(NativeModerationPolicy.received("under_review"));
        // Equal empty identities do not count as the same.
        assertFalse(NativeModerationPolicy.sameIdentity("", "", "", ""));
    }

    @Test
    public void onlyTheSchoolHostOverHttpsOn443() {
        // The host match ignores case and an explicit 443 is allowed. Plain http, user info,
        // another port and a host that only starts with the school host are refused.
        assertTrue(MobileUrlPolicy.isAllowed("https://APP.school.example:443/api", "app.school.example"));
        assertFalse(MobileUrlPolicy.isAllowed("http://app.school.example/api", "app.school.example"));
        assertFalse(MobileUrlPolicy.isAllowed("https://user@app.school.example/api", "app.school.example"));
        assertFalse(MobileUrlPolicy.isAllowed("https://app.school.example:8443/api", "app.school.example"));
        assertFalse(MobileUrlPolicy.isAllowed("https://app.school.example.evil.example/", "app.school.example"));
    }

    @Test
    public void publicImagesComeFromImageFoldersOrPublicStorage() {
        // Public images are /images/ on the school host or the public object path on a storage
        // subdomain. A bare storage domain, a non-public path, dot segments and API paths are
        // refused.
        assertTrue(MobileUrlPolicy.isPublicImage("https://app.school.example/images/a.png", "app.school.example"));
        assertTrue(MobileUrlPolicy.isPublicImage("https://x.supabase.co/storage/v1/object/public/a.png", "app.school.example"));
        assertFalse(MobileUrlPolicy.isPublicImage("https://supabase.co/storage/v1/object/a.png", "app.school.example"));
        assertFalse(MobileUrlPolicy.isPublicImage("https://app.school.example/images/../secret.png", "app.school.example"));
        assertFalse(MobileUrlPolicy.isPublicImage("https://app.school.example/api/mobile/v1/me", "app.school.example"));
    }
}
