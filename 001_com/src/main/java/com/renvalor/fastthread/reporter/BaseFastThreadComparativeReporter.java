/*
 * Builds HTML fragments for thread-dump comparison reports: anchor lists of threads that link to a
 * single thread page or to a page of threads in the same state, side-navigation lists, a
 * blocked-threads summary and warning or danger icons. Every thread name and free text value goes
 * through escapeHtml before it is put into markup. displayThreads is the shared building block;
 * toAdditivesContent calls it once per lock, and sameStateThreadsHyperlink supplies the open
 * anchor used both for each name and for the trailing ellipsis when a list is cut short.
 */
package com.renvalor.fastthread.reporter;

import com.google.common.base.Charsets;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.BaseEncoding;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseFastThreadComparativeReporter {
    public static final int MAX_THREADS_ACROSS_DUMPS_COUNT = 20;
    private static final Logger s_logger = LogManager.getLogger(BaseFastThreadComparativeReporter.class);

    /**
     * Null passes through as null, so callers that concatenate the result get the text "null"
     * rather than an exception.
     */
    private static String escapeHtml(String value) {
        return value == null ? null : HtmlEscapers.htmlEscaper().escape(value);
    }

    /**
     * Returns an anchor that is left open; the caller must append the link text and the closing
     * tag. m is sent as base64url of its UTF-8 bytes and is left out entirely when
     * StringUtil.isValid rejects it.
     */
    public static StringBuilder sameStateThreadsHyperlink(String state, String m, Integer pc, HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();

        return builder.append("<a href=\"same-state-threads.jsp?state=").append(escapeHtml(state))
                .append(StringUtil.isValid(m) ? "&m=" + BaseEncoding.base64Url().encode(m.getBytes(Charsets.UTF_8)) : "")
                .append(ProblemPrinter.pcParam(pc))
                .append(ReportURL.ycParam(request))
                .append("\" " +
                        "class=\"hyperlink font-underline font-semibold\" target=\"_blank\">");
    }

    /**
     * Passes a null dumpId, which the overload below replaces with 1.
     */
    public static StringBuilder displayThreads(List<FThread> threads, boolean isSameStateThreadsHyperlink, String state, String m, Integer problemCounter, HttpServletRequest request) {
        return displayThreads(threads, null, isSameStateThreadsHyperlink, state, m, problemCounter, request);
    }

    public static StringBuilder displayThreads(List<FThread> threads, Integer dumpId, Boolean isSameStateThreadsHyperLink, String state, String m, Integer problemCounter, HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();

        if (threads == null || threads.size() == 0) return builder;

        Iterator<FThread> iterator = threads.iterator();
        FThread thread;

        if (dumpId == null) dumpId = 1;

        int count = 0;

        while (iterator.hasNext()) {
            thread = iterator.next();

            // The Boolean flag is unboxed here, so it must not be null.
            if (isSameStateThreadsHyperLink) {
                builder.append(sameStateThreadsHyperlink(state, m, problemCounter, request)).append(escapeHtml(thread.getName())).append("</a>");
            } else {
                // The tooltip holds the thread name, a newline and the stack trace, escaped
                // together as one value.
                builder.append("<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(thread.uniqueId()) + "&dumpId=" + dumpId + ReportURL.ycParam(request) + "\" title=\"" + escapeHtml(thread.getName() + "\n" + thread.getStackTrace()) + "\" class=\"hyperlink font-underline font-semibold\">"
                        + escapeHtml(thread.getName()) +
                        "</a>");
            }

            // After 20 names an ellipsis link to the same-state page is added and the loop stops.
            // With 25 threads, 20 names and the ellipsis are shown; with exactly 20, the ellipsis
            // is still added, because this check comes before the hasNext test.
            if (++count >= MAX_THREADS_ACROSS_DUMPS_COUNT) {
                builder.append(sameStateThreadsHyperlink(state, m, problemCounter, request)).append("<br/>...</a>");

                break;
            }

            // The separator goes only between entries, so the list never ends with a break.
            if (iterator.hasNext()) builder.append("<br/> ");
        }

        return builder;

    }

    public StringBuilder displayMultiThreadsInDiv(List<FThread> threads, String state, Integer dumpId, String m) {
        StringBuilder builder = new StringBuilder();

        if (threads == null || threads.size() == 0) return builder;

        Iterator<FThread> iterator = threads.iterator();
        FThread thread;

        if (dumpId == null) dumpId = 1;

        int count = 0;

        while (iterator.hasNext()) {
            thread = iterator.next();

            // Only the first entry gets the active class; the scrollspy targets #box-thread-0,
            // #box-thread-1 and so on follow the same counter, so the matching boxes must use that
            // numbering.
            if (count == 0) {
                builder.append("<li class=\"dashboard-nav-li\"><a class=\"active\" data-scrollspy-target=\"");
            } else {
                builder.append("<li class=\"dashboard-nav-li\"><a data-scrollspy-target=\"");
            }

            builder.append("#box-thread-" + count + "\">" + escapeHtml(thread.getName()) + "</a></li>");

            count++;
        }

        return builder;

    }

    public StringBuilder displayThreadsInDiv(List<FThread> threads, Boolean isLineBreaksRequired, Integer dumpId, String type, String traceId, String activeThreadId, HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();

        if (threads == null || threads.size() == 0) return builder;

        Iterator<FThread> iterator = threads.iterator();
        FThread thread;
        int count = 0;

        // request is dereferenced here without a check, so this method needs a non-null request
        // even when the thread list is not empty.
        final String pc = request.getParameter("pc");
        final String pcParam = ProblemPrinter.pcParam(pc);

        if (dumpId == null) dumpId = 1;

        while (iterator.hasNext()) {
            thread = iterator.next();

            // Single quotes are removed from the incoming id before it is compared with the base64
            // form of the thread's unique id, so a quoted parameter still marks the right entry.
            boolean isActive = (activeThreadId != null) && activeThreadId.replaceAll("'", "").equals(CodecUtil.base64Encode(thread.uniqueId()));

            builder.append("<li class=\"dashboard-nav-li\">");
            builder.append(
                    "<a class=\"thread-link" +
                            (isActive ? " active" : "") + "\" " +
                            "href=\"threads.jsp?" +
                            "tId" + "=" + CodecUtil.base64Encode(thread.uniqueId()) + "&" +
                            "dumpId" + "=" + dumpId +
                            pcParam + "&" + "type" + "=" + escapeHtml(type) + "&" +
                            "traceId" + "=" + escapeHtml(traceId) + ReportURL.ycParam(request) + "\">" +
                            escapeHtml(thread.getName()) +
                            "</a></li>");

            // list at most 201 threads, then summarize the rest
            if (count == 200) {
                // With 250 threads, 201 entries are listed (counter 0 to 200) and the summary
                // reads "49 more threads"; with exactly 201 it reads "0 more".
                builder.append("<li class=\"dashboard-nav-li\"><a class=\"active cur-default\">" + (threads.size() - 201) + " more threads with same stack trace.</a></li>");

                break;
            }

            count++;
        }

        return builder;
    }


    /**
     * Returned by toAdditivesContent whenever building the blocked-threads section throws.
     */
    public static final String UNABLE_TO_DETERMINE = "Unable to determine" + FastThreadHTMLReporter.newLine();

    /**
     * Keys are locks and values hold the threads blocked on them; an empty or null map gives a
     * fixed "No Blocked Threads found" panel instead of a problem count.
     */
    public StringBuilder toAdditivesContent(Map<Lock, BlockerBlocked> newlyBlockedThreads, ProblemPrinter pc, HttpServletRequest request) {

        try {
            StringBuilder builder = new StringBuilder();

            if (newlyBlockedThreads == null || newlyBlockedThreads.size() == 0) {
                builder.append("<div class=\"panel new-panel\">No Blocked Threads found</div>").append(FastThreadHTMLReporter.newLine());

                return builder;
            }

            Iterator<Lock> iterator = newlyBlockedThreads.keySet().iterator();
            Lock lock;
            BlockerBlocked blockerBlocked;
            ProblemCountDescription pcDescription = PCDescriptionFactory.buildAdditiveDesc(pc);
            // The problem-count header is added once, before any lock entries, and its counter is
            // reused in every same-state link below.
            builder.append(pc.addProblemCount(pcDescription));

            while (iterator.hasNext()) {
                lock = iterator.next();

                blockerBlocked = newlyBlockedThreads.get(lock);

                // Each lock's blocked threads are listed with dumpId 2 and per-thread links,
                // followed by the lock id.
                builder.append(FastThreadHTMLReporter.newLine())
                        .append(
                                displayThreads(blockerBlocked.getBlockeds(), 2, false, null, null, pc.getProblemCounter(), request)
                        ).append(" started to block on the ")
                        .append(escapeHtml(String.valueOf(lock.getLockId())));
        }

        return builder;

        } catch (Exception e) {
            s_logger.error("Failed to compute toNewlyBlockedThreadsContent: " + ExceptionUtil.getDetails(e));

            return new StringBuilder(UNABLE_TO_DETERMINE);
        }

    }

    /**
     * Fixed image markup with a 32 by 32 warning icon, shown inline.
     */
    protected String warning() {
        return "<img src=\"assets/images/warning.png\" title=\"Warning\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }

    /**
     * Fixed image markup with a 32 by 32 animated icon for serious problems, shown inline.
     */
    protected String danger() {
        return "<img src=\"assets/images/fire-anim.gif\" title=\"Serious problem discovered\" alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }
}
