/*
 * Tests the HTML builders of BaseFastThreadComparativeReporter by feeding them synthetic FThread
 * lists and a mocked request, then counting or matching fragments of the returned markup. Every
 * thread name and stack trace holds characters that must be HTML-escaped, so most assertions also
 * check escaping. The static builders are called on the class, and the instance builders are
 * called through the reporter field.
 */
package com.renvalor.fastthread.reporter;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class BaseFastThreadComparativeReporterTest {

    /**
     * An empty anonymous subclass is enough to reach the instance methods; it overrides nothing.
     */
    private final BaseFastThreadComparativeReporter reporter = new BaseFastThreadComparativeReporter() {};
    /**
     * The mock returns null for every parameter unless a test stubs one, as the tests do for "yc"
     * and "pc".
     */
    private final HttpServletRequest request = mock(HttpServletRequest.class);

    /**
     * Thread i gets the name "t<i>", the id "0x"+i and a stack trace with a double quote, so the
     * output must show &lt;, &gt; and &quot;.
     */
    private static List<FThread> threads(int n) {
        List<FThread> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            FThread t = new FThread();
            t.setName("t<" + i + ">");
            t.setThreadId("0x" + i);
            t.setStackTrace("at a.B\"c");
            list.add(t);
        }
        return list;
    }

    private static int count(String text, String part) {
        // Pattern.quote makes part literal, and limit -1 keeps trailing empty pieces so a match at
        // the very end still counts: "abab" split on "b" gives ["a","a",""], so the count is 2,
        // where the default limit would give 1.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void displayThreadsLinksTwentyThenDots() {
        // The "yc" value has a space, and every link is expected to carry it URL-encoded as inc+1.
        when(request.getParameter("yc")).thenReturn("inc 1");
        // With 21 threads only 20 get thread links; the 21st is replaced by a "..." link to the
        // same-state page carrying the state and pc 4.
        String html = BaseFastThreadComparativeReporter.displayThreads(threads(21), false, "BLOCKED", null, 4, request).toString();

        assertEquals(20, count(html, "href=\"thread.jsp?tId="));
        // A freshly built thread 0 has the same fields, so the test relies on uniqueId giving the
        // same value for it; the title is the escaped name, a newline, then the escaped stack
        // trace.
        assertTrue(html.startsWith("<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(threads(1).get(0).uniqueId()) + "&dumpId=1&yc=inc+1\" title=\"t&lt;0&gt;\nat a.B&quot;c\""));
        assertTrue(html.contains(">t&lt;19&gt;</a>"));
        assertFalse(html.contains("t&lt;20&gt;"));
        assertTrue(html.endsWith("same-state-threads.jsp?state=BLOCKED&pc=4&yc=inc+1\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\"><br/>...</a>"));

        // With the flag true and pc null, both threads link to the same-state page without a pc
        // parameter, and two threads stay under the limit, so no dots appear.
        String two = BaseFastThreadComparativeReporter.displayThreads(threads(2), true, "RUNNABLE", null, null, request).toString();
        assertEquals(2, count(two, "same-state-threads.jsp?state=RUNNABLE&yc=inc+1\""));
        assertFalse(two.contains("..."));
    }

    @Test
    void sameStateThreadsHyperlinkWithAndWithoutM() {
        // With method text "??>" and pc 2 the link carries m and pc; the expected m value is the
        // encoded text the test pins for that input.
        assertEquals("<a href=\"same-state-threads.jsp?state=WAITING&m=Pz8-&pc=2\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">",
                BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("WAITING", "??>", 2, request).toString());
        // Blank method text leaves the m parameter out entirely.
        assertFalse(BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("WAITING", " ", null, request).toString().contains("&m="));
    }

    @Test
    void displayMultiThreadsInDivMarksFirstActive() {
        // Only the first item gets class active, and each scrollspy target uses the thread's
        // position in the list.
        assertEquals("<li class=\"dashboard-nav-li\"><a class=\"active\" data-scrollspy-target=\"#box-thread-0\">t&lt;0&gt;</a></li>"
                + "<li class=\"dashboard-nav-li\"><a data-scrollspy-target=\"#box-thread-1\">t&lt;1&gt;</a></li>",
                reporter.displayMultiThreadsInDiv(threads(2), "RUNNABLE", null, null).toString());
    }

    @Test
    void displayThreadsInDivMarksActiveAndStopsAfter201() {
        // 205 threads against a cap of 201 links leave 4 for the closing "4 more threads with same
        // stack trace." text.
        List<FThread> threads = threads(205);
        when(request.getParameter("pc")).thenReturn("3");
        // The active value is passed wrapped in single quotes, but the href is expected to hold
        // the bare encoded id.
        String active = "'" + CodecUtil.base64Encode(threads.get(1).uniqueId()) + "'";
        // Dump id 2, type "t" and trace id "x" are expected in each link, and pc comes from the
        // stubbed request parameter "3".
        String html = reporter.displayThreadsInDiv(threads, false, 2, "t", "x", active, request).toString();

        assertEquals(201, count(html, "class=\"thread-link"));
        assertEquals(1, count(html, "thread-link active"));
        assertTrue(html.contains("<a class=\"thread-link active\" href=\"threads.jsp?tId=" + active.replace("'", "") + "&dumpId=2&pc=3&type=t&traceId=x\">t&lt;1&gt;"));
        assertTrue(html.endsWith(">4 more threads with same stack trace.</a></li>"));
    }

    @Test
    void toAdditivesContent() {
        // An empty map gives only the "No Blocked Threads found" panel.
        assertEquals("<div class=\"panel new-panel\">No Blocked Threads found</div><br/>",
                reporter.toAdditivesContent(new HashMap<>(), new ProblemPrinter(), request).toString());

        Map<Lock, BlockerBlocked> blocked = new HashMap<>();
        BlockerBlocked bb = new BlockerBlocked();
        bb.getBlockeds().addAll(threads(2));
        // One lock with two blocked threads gives a problem-count div numbered pc-1, one dumpId=2
        // link per thread, and a sentence naming the lock after the last thread.
        blocked.put(new Lock("0x00ab"), bb);
        String html = reporter.toAdditivesContent(blocked, new ProblemPrinter(), request).toString();
        assertTrue(html.startsWith("<div class=\"problem-count\" id=\"pc-1\">"));
        assertEquals(2, count(html, "&dumpId=2\""));
        assertTrue(html.endsWith("t&lt;1&gt;</a> started to block on the 0x00ab"));

        // Once any lock maps to null, the whole output is UNABLE_TO_DETERMINE, whatever order the
        // HashMap iterates in.
        blocked.put(new Lock("0x00cd"), null);
        assertEquals(BaseFastThreadComparativeReporter.UNABLE_TO_DETERMINE,
                reporter.toAdditivesContent(blocked, new ProblemPrinter(), request).toString());
    }
}
