/*
 * Keeps GET reply bodies by path for one identity, each for TTL_MS after it is stored. A read
 * first calls begin for a ticket, then get, and after a network reply put with that same ticket.
 * get and put accept a ticket only while the epoch and scope it recorded are unchanged. The clock
 * is passed in so expiry follows whatever time source the caller gives, and every public method
 * locks the cache.
 */
package com.alratra.portal;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Short-lived GET replies for one signed-in identity. A write or an identity change drops every
 * entry and makes the tickets of reads still running stale, so a read that overlapped a write is
 * never stored.
 */
final class NativeReadCache {
    /**
     * 30 seconds. For example, a body put at 1000 ms expires at 31000 ms, and a get at 31000
     * already misses.
     */
    static final long TTL_MS = 30_000L;

    /** One read's ticket: the identity, path and cache epoch it started under. */
    static final class Read {
        final String identity;
        final String path;
        final long epoch;

        private Read(String identity, String path, long epoch) {
            this.identity = identity;
            this.path = path;
            this.epoch = epoch;
        }
    }

    private static final class Entry {
        final String body;
        final long expiresAt;

        Entry(String body, long expiresAt) {
            this.body = body;
            this.expiresAt = expiresAt;
        }
    }

    private final LongSupplier clock;
    private final Map<String, Entry> entries = new HashMap<>();
    private String scope = "";
    /**
     * Only ever grows; tickets record it and must still match it.
     */
    private long epoch;

    NativeReadCache(LongSupplier clock) { this.clock = clock; }

    /** Moves the cache to another identity ("" when signed out); true when it changed. */
    synchronized boolean scope(String identity) {
        // The same identity keeps its entries; a change, including to "" on sign-out, clears them.
        if (scope.equals(identity)) return false;
        scope = identity;
        invalidate();
        return true;
    }

    synchronized void invalidate() {
        // A ticket taken before this call no longer matches. For example, begin at epoch 4, a
        // write moves it to 5, and the later put is ignored.
        epoch++;
        entries.clear();
    }

    /** Null, which reads and stores nothing, unless the identity is the signed-in scope. */
    synchronized Read begin(String identity, String path) {
        if (identity == null || identity.isEmpty() || !identity.equals(scope)) return null;
        return new Read(identity, path, epoch);
    }

    synchronized String get(Read read) {
        if (!current(read)) return null;
        Entry entry = entries.get(read.path);
        if (entry == null) return null;
        // Expired entries are removed only when read; until then they stay in the map.
        if (clock.getAsLong() >= entry.expiresAt) {
            entries.remove(read.path);
            return null;
        }
        return entry.body;
    }

    synchronized void put(Read read, String body) {
        // A stale ticket's body is discarded without notice.
        if (current(read)) entries.put(read.path, new Entry(body, clock.getAsLong() + TTL_MS));
    }

    private boolean current(Read read) {
        return read != null && read.epoch == epoch && read.identity.equals(scope);
    }
}
