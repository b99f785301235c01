/*
 * Checks that ThreadLineParser4 reads thread dump headers carrying cpu= and elapsed= and the lines
 * that follow them. Each test feeds a header plus a PeekingIterator of the next lines, then checks
 * the parsed FThread fields and which line is left unread. The cases cover a plain thread, a
 * daemon with allocated and defined_classes fields, skipped and overriding lines, the Monitors:
 * stop line, and headers the parser must refuse.
 */
package com.renvalor.fastthread.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.List;

import org.junit.jupiter.api.Test;

class ThreadLineParser4Test {

    /**
     * Not daemon, with both cpu= and elapsed= present, which isFirstLine requires.
     */
    private static final String HEADER = "\"pool-10-thread-1\" #37 prio=3 os_prio=31 cpu=36135.46ms elapsed=361.11s tid=0x00007f5f3337b000 nid=0x4d03 waiting on condition  [0x000000012a311000]";

    private final ThreadLineParser4 parser = new ThreadLineParser4();

    /**
     * A PeekingIterator lets the parser look at a line without consuming it, so the tests can
     * check where it stopped.
     */
    private static PeekingIterator<String> lines(String... lines) {
        return Iterators.peekingIterator(List.of(lines).iterator());
    }

    @Test
    void parsesTheJavadocBlock() {
        PeekingIterator<String> it = lines("   java.lang.Thread.State: TIMED_WAITING (parking)",
                "\tat jdk.internal.misc.Unsafe.park(java.base@11/Native Method)",
                "\tat java.util.concurrent.locks.LockSupport.parkNanos(LockSupport.java:234)", "", "\"next\" #38");
        assertTrue(parser.isFirstLine(HEADER));
        FThread t = parser.parseThread(HEADER, it);

        assertEquals("pool-10-thread-1", t.getName());
        assertEquals("3", t.getPriority());
        assertEquals(31, t.getOsPriority());
        // cpu keeps its millisecond figure and elapsed its seconds, with no unit conversion.
        assertEquals(36135.46, t.getCpuTime());
        assertEquals(361.11, t.getElapsedTime());
        assertEquals("0x00007f5f3337b000", t.getThreadId());
        assertEquals("0x4d03", t.getNativeId());
        assertFalse(t.isDaemon());
        assertEquals(ThreadState.TIMED_WAITING, t.getState());
        // The leading tab is removed from each frame and the frames are joined with \n; the
        // Thread.State line is not part of the stack.
        assertEquals("at jdk.internal.misc.Unsafe.park(java.base@11/Native Method)\n"
                + "at java.util.concurrent.locks.LockSupport.parkNanos(LockSupport.java:234)", t.getStackTrace());
        // The blank line ends the block but is left in the iterator, so the next thread's parse
        // starts from it.
        assertEquals("", it.next());
    }

    @Test
    void parsesDaemonWithAllocatedAndDefinedClasses() {
        String header = "\"Reference Handler\" #2 daemon prio=10 os_prio=0 cpu=0.31ms elapsed=12.50s allocated=2MB defined_classes=7 tid=0x1 nid=0x2 waiting on condition  [0x0]";
        FThread t = parser.parseThread(header, lines("   java.lang.Thread.State: RUNNABLE", "\tat java.lang.ref.Reference.waitForReferencePendingList(Native Method)"));

        assertTrue(t.isDaemon());
        assertEquals("10", t.getPriority());
        assertEquals(0, t.getOsPriority());
        // allocated=2MB becomes 2048, the megabytes times 1024.
        assertEquals(2048f, t.getAllocatedMem());
        assertEquals(7, t.getDefinedClasses());
        assertEquals(ThreadState.RUNNABLE, t.getState());
    }

    @Test
    void socksLineSkippedTidLineOverridesAndMonitorsEndsTheBlock() {
        // No os_prio field, and the header's own state is runnable.
        String header = "\"worker\" #5 prio=5 cpu=1.00ms elapsed=2.00s tid=0x9 nid=0xa runnable";
        // "socks connection" is skipped; the tid= line overrides the header's ids and state;
        // "Monitors:" ends the stack.
        PeekingIterator<String> it = lines("   socks connection", "   tid=0x10 nid=0x20 blocked", "\tat a.B.c(B.java:1)", "   Monitors:", "\tat x.Y.z(Y.java:2)");
        FThread t = parser.parseThread(header, it);

        // A missing os_prio gives null, not 0.
        assertNull(t.getOsPriority());
        assertEquals("5", t.getPriority());
        assertEquals("0x10", t.getThreadId());
        assertEquals("0x20", t.getNativeId());
        // The override line's "blocked" replaces the header's runnable.
        assertEquals(ThreadState.BLOCKED, t.getState());
        assertEquals("at a.B.c(B.java:1)", t.getStackTrace());
        // Monitors: is peeked but not consumed, so the frame after it stays out of the stack
        // trace.
        assertEquals("   Monitors:", it.next());
    }

    @Test
    void headerWithoutCpuAndElapsedIsNotFirstLine() {
        // Both cpu= and elapsed= are required: a header without either one, or with cpu= alone, is
        // refused.
        assertFalse(parser.isFirstLine("\"main\" #1 prio=5 os_prio=0 tid=0x1 nid=0x2 runnable"));
        assertFalse(parser.isFirstLine("\"main\" #1 prio=5 os_prio=0 cpu=1.0ms tid=0x1 nid=0x2 runnable"));
    }
}
