/*
 * Polls a Source for inbox notices every 30 seconds while active, reports the unread count and
 * newly arrived notices to a Listener, and drops responses from stale requests or a changed
 * identity. resume starts an immediate poll and the repeating tick, and pause stops both. refresh
 * forces a fresh request, sessionChanged re-reads the identity, and close pauses for good and
 * drops the listener. Each request takes a ticket from generation, and invalidating a request
 * bumps generation so late callbacks and timeouts fail accept(). A watermark keeps the newest
 * notice seen, so the first response for an identity only primes it.
 */
package com.alratra.portal;

import java.time.Instant;
import java.util.List;
import java.util.function.Supplier;

final class NativeInboxMonitor implements AutoCloseable {
    static final long POLL_MS = 30_000L;
    /**
     * A request not finished within this time is abandoned, which clears inFlight so a later poll
     * can go out.
     */
    private static final long REQUEST_TIMEOUT_MS = 90_000L;

    static final class Notice {
        final String id;
        final String title;
        final String body;
        final Instant createdAt;

        Notice(String id, String title, String body, Instant createdAt) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.createdAt = createdAt;
        }
    }

    interface Completion {
        void success(List<Notice> notices, int unreadCount);
        void failure();
    }

    interface Source { void fetch(Completion completion); }
    interface Listener {
        void unreadChanged(int count);
        void arrived(Notice newest, int unseenCount);
        void sessionEnded();
    }
    interface Scheduler {
        void later(Runnable task, long delayMs);
        void cancel(Runnable task);
    }

    private final Scheduler scheduler;
    private final Source source;
    private final Supplier<String> currentIdentity;
    /**
     * Kept as one instance so pause() can cancel exactly the task that tick() and resume()
     * scheduled.
     */
    private final Runnable tick = this::tick;
    private Listener listener;
    private boolean active;
    private boolean closed;
    private boolean inFlight;
    /**
     * Bumped for every request and every invalidation; a callback whose ticket no longer equals it
     * is ignored.
     */
    private int generation;
    private Runnable timeout;
    private String identity = "";
    private boolean initialized;
    /**
     * Holds the newest notice seen, ordered by createdAt then id; it is null until the first
     * successful response for the current identity.
     */
    private Notice watermark;

    NativeInboxMonitor(Scheduler scheduler, Source source, Supplier<String> currentIdentity, Listener listener) {
        this.scheduler = scheduler;
        this.source = source;
        this.currentIdentity = currentIdentity;
        this.listener = listener;
    }

    void resume() {
        // Guards against a second start while active and against any start after close.
        if (closed || active) return;
        active = true;
        synchronizeIdentity();
        poll();
        scheduler.later(tick, POLL_MS);
    }

    void pause() {
        active = false;
        invalidateRequest();
        scheduler.cancel(tick);
    }

    void sessionChanged() {
        // Returns early when the identity is unchanged; otherwise synchronizeIdentity has already
        // reset state and a new poll follows.
        if (closed || !synchronizeIdentity() || !active) return;
        poll();
    }

    void refresh() {
        if (closed || !active) return;
        synchronizeIdentity();
        // Cancels any outstanding request first, so the inFlight guard in poll() does not block
        // the forced refresh.
        invalidateRequest();
        poll();
    }

    private void tick() {
        if (!active || closed) return;
        synchronizeIdentity();
        poll();
        // Each run reschedules itself; pause() cancels the pending run.
        scheduler.later(tick, POLL_MS);
    }

    /**
     * Treats null as "" and returns true only on a change. A change drops any pending request,
     * forgets the watermark and zeroes the unread count; going from non-empty to empty also
     * reports sessionEnded.
     */
    private boolean synchronizeIdentity() {
        String next = currentIdentity.get();
        if (next == null) next = "";
        if (identity.equals(next)) return false;
        boolean endedSession = !identity.isEmpty() && next.isEmpty();
        invalidateRequest();
        identity = next;
        initialized = false;
        watermark = null;
        if (listener != null) {
            listener.unreadChanged(0);
            if (endedSession) listener.sessionEnded();
        }
        return true;
    }

    private void poll() {
        // No request goes out without an identity or while another is outstanding.
        if (!active || closed || identity.isEmpty() || inFlight) return;
        inFlight = true;
        final int ticket = ++generation;
        final String expectedIdentity = identity;
        // If this fires for a still-current ticket, it clears inFlight and bumps generation, so a
        // late success for the same ticket is discarded.
        timeout = () -> {
            if (!accept(ticket, expectedIdentity)) return;
            inFlight = false;
            generation++;
            timeout = null;
        };
        scheduler.later(timeout, REQUEST_TIMEOUT_MS);
        source.fetch(new Completion() {
            @Override public void success(List<Notice> notices, int unreadCount) {
                if (!accept(ticket, expectedIdentity)) return;
                complete();
                Notice newestObserved = watermark;
                Notice newestFresh = null;
                int freshCount = 0;
                // The first poll only sets the watermark; later polls report notices newer than it.
                for (Notice notice : notices) {
                    // Notices lacking an id or createdAt count neither toward the watermark nor as
                    // fresh.
                    if (notice == null || notice.id.isEmpty() || notice.createdAt == null) continue;
                    if (newestObserved == null || compare(notice, newestObserved) > 0) newestObserved = notice;
                    // For example, with the watermark at 10:00, notices at 09:59, at 10:00 with
                    // the same id, and at 10:05 give freshCount 1 and newestFresh 10:05, and the
                    // watermark moves to 10:05.
                    if (!initialized || (watermark != null && compare(notice, watermark) <= 0)) continue;
                    freshCount++;
                    if (newestFresh == null || compare(notice, newestFresh) > 0) newestFresh = notice;
                }
                watermark = newestObserved;
                initialized = true;
                if (listener != null) {
                    // A negative unread count from the source is reported as 0.
                    listener.unreadChanged(Math.max(0, unreadCount));
                    if (newestFresh != null) listener.arrived(newestFresh, freshCount);
                }
            }
            @Override public void failure() {
                if (accept(ticket, expectedIdentity)) complete();
            }
        });
    }

    private boolean accept(int ticket, String expectedIdentity) {
        if (closed || !active || ticket != generation) return false;
        // If the identity changed during the request, the result is dropped and identity is
        // resynchronized instead, which may start a new poll.
        if (!expectedIdentity.equals(currentIdentity.get())) {
            sessionChanged();
            return false;
        }
        return true;
    }

    private static int compare(Notice left, Notice right) {
        int byDate = left.createdAt.compareTo(right.createdAt);
        // Ties on createdAt are broken by id, so two distinct notices never compare equal.
        return byDate == 0 ? left.id.compareTo(right.id) : byDate;
    }

    private void complete() {
        inFlight = false;
        if (timeout != null) scheduler.cancel(timeout);
        timeout = null;
    }

    private void invalidateRequest() {
        generation++;
        complete();
    }

    @Override public void close() {
        pause();
        // Set after pause(), so every later public call returns early.
        closed = true;
        listener = null;
    }
}
