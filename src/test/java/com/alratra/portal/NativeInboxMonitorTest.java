/*
 * Tests NativeInboxMonitor with every dependency faked. The scheduler only records tasks and their
 * delays, so nothing runs unless the test runs it. Each poll's Completion is captured so the test
 * can answer it by hand and in any order. The identity is a mutable field read through a supplier,
 * and the listener logs each callback as a string for comparison.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NativeInboxMonitorTest {
    /**
     * Cancelling removes the task, so the map holds only pending tasks; tests pick a task out by
     * its delay.
     */
    private final Map<Runnable, Long> scheduled = new LinkedHashMap<>();
    private final List<NativeInboxMonitor.Completion> requests = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Changing this between a request and its reply simulates another signed-in identity; the
     * empty string is used for signed out.
     */
    private String identity = "ana\ns1";
    private final NativeInboxMonitor monitor = new NativeInboxMonitor(new NativeInboxMonitor.Scheduler() {
        @Override public void later(Runnable task, long delayMs) { scheduled.put(task, delayMs); }
        @Override public void cancel(Runnable task) { scheduled.remove(task); }
    }, requests::add, () -> identity, new NativeInboxMonitor.Listener() {
        @Override public void unreadChanged(int count) { events.add("unread " + count); }
        @Override public void arrived(NativeInboxMonitor.Notice newest, int unseenCount) { events.add("arrived " + newest.id + " " + unseenCount); }
        @Override public void sessionEnded() { events.add("ended"); }
    });

    private static NativeInboxMonitor.Notice notice(String id, String at) {
        return new NativeInboxMonitor.Notice(id, id, "", Instant.parse(at));
    }

    private NativeInboxMonitor.Completion last() { return requests.get(requests.size() - 1); }

    @Test
    public void firstPollSetsTheWatermarkAndLaterPollsReportNewerNotices() {
        monitor.resume();
        // A second resume while a poll is open starts no new request.
        monitor.resume();
        assertEquals(1, requests.size());
        // The first reply only sets the watermark at notice a's time and reports 3 unread; it
        // announces nothing.
        last().success(List.of(notice("a", "2026-12-15T08:00:00Z")), 3);
        monitor.refresh();
        // c and b are both at 09:00, after the watermark, so the unseen count is 2; c is listed
        // first among the tied notices and is reported as the newest. The -1 count shows in the
        // log as "unread 0".
        last().success(List.of(notice("a", "2026-12-15T08:00:00Z"), notice("c", "2026-12-15T09:00:00Z"),
                notice("b", "2026-12-15T09:00:00Z")), -1);
        assertEquals(List.of("unread 0", "unread 3", "unread 0", "arrived c 2"), events);
    }

    @Test
    public void staleRepliesAndAnotherIdentityAreDropped() {
        monitor.resume();
        NativeInboxMonitor.Completion old = last();
        // refresh supersedes the first request, so the old Completion's reply of 9 changes
        // nothing.
        monitor.refresh();
        old.success(List.of(), 9);
        assertEquals(List.of("unread 0"), events);

        identity = "ben\ns2";
        // This reply arrives after the identity changed, so its 9 is never logged; by now a third
        // request exists.
        last().success(List.of(), 9);
        assertEquals(3, requests.size());
        identity = "";
        // With an empty identity, sessionChanged ends with "ended" after the counts are reset to
        // 0.
        monitor.sessionChanged();
        assertEquals(List.of("unread 0", "unread 0", "unread 0", "ended"), events);
    }

    @Test
    public void aTimeoutFreesTheSlotAndCloseIsFinal() {
        monitor.resume();
        NativeInboxMonitor.Completion hung = last();
        // The 90 000 ms task is the request timeout; running it stands in for the deadline
        // passing.
        Runnable timeout = scheduled.keySet().stream().filter(task -> scheduled.get(task) == 90_000L).findFirst().get();
        timeout.run();
        // After the timeout, the late reply is ignored and refresh may start a second request.
        hung.success(List.of(), 5);
        monitor.refresh();
        assertEquals(2, requests.size());
        // close is final: later resume and refresh send nothing, and no POLL_MS poll stays
        // scheduled.
        monitor.close();
        monitor.resume();
        monitor.refresh();
        assertEquals(2, requests.size());
        assertTrue(scheduled.keySet().stream().noneMatch(task -> scheduled.get(task) == NativeInboxMonitor.POLL_MS));
    }
}
