/*
 * Tests NativeReadCache with a clock read from the field now. scope sets the identity, begin
 * issues a Read ticket or null, put stores a body under a ticket, and get reads it. Entries expire
 * after TTL_MS, and a write or a change of identity makes open tickets stale.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeReadCacheTest {
    private long now;
    /**
     * The lambda reads the field on each call, so the test moves time by assigning to now.
     */
    private final NativeReadCache cache = new NativeReadCache(() -> now);

    @Test
    public void keepsAReadForItsIdentityUntilItExpires() {
        cache.scope("ana\ns1");
        cache.put(cache.begin("ana\ns1", "/me"), "{}");
        assertEquals("{}", cache.get(cache.begin("ana\ns1", "/me")));
        // At exactly TTL_MS of age the entry is already gone.
        now += NativeReadCache.TTL_MS;
        assertNull(cache.get(cache.begin("ana\ns1", "/me")));
    }

    @Test
    public void aWriteOrAnotherIdentityMakesOpenReadsStale() {
        cache.scope("ana\ns1");
        NativeReadCache.Read overlapped = cache.begin("ana\ns1", "/me");
        // invalidate between begin and put turns the put into a no-op.
        cache.invalidate();
        cache.put(overlapped, "old");
        assertNull(cache.get(cache.begin("ana\ns1", "/me")));

        cache.put(cache.begin("ana\ns1", "/me"), "ana's");
        NativeReadCache.Read before = cache.begin("ana\ns1", "/me");
        // scope returns false for the same identity and true on a change. The change drops earlier
        // entries and tickets, and begin for the old identity then returns null.
        assertFalse(cache.scope("ana\ns1"));
        assertTrue(cache.scope("ben\ns2"));
        assertNull(cache.get(before));
        assertNull(cache.get(cache.begin("ben\ns2", "/me")));
        assertNull(cache.begin("ana\ns1", "/me"));
    }

    @Test
    public void signedOutReadsNeitherReadNorStore() {
        // Signed out, begin returns null, and put and get with null do nothing.
        assertNull(cache.begin("", "/me"));
        cache.put(null, "{}");
        assertNull(cache.get(null));
    }
}
