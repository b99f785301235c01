/*
 * Parses the header line of a thread-dump entry that carries cpu= and elapsed= fields, filling a
 * new FThread with name, priorities, CPU and elapsed time, allocated memory, defined-class count,
 * thread and native ids, daemon flag and state. parseFirstLine calls the static and private
 * setters one after another on the same line; each setter catches its own parse failure, so one
 * bad field leaves only that value unset and the rest still get read. After the header it may
 * consume up to two following lines through the shared PeekingIterator: an optional "socks " line
 * and, only when that is present, a later "tid=" line whose ids and state replace the ones read
 * from the header.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser for parsing:
 *
 * <pre>
<code>
"pool-10-thread-1" #37 prio=3 os_prio=31 cpu=36135.46ms elapsed=361.11s tid=0x00007f5f3337b000 nid=0x4d03 waiting on condition  [0x000000012a311000] ========ThreadLineParser4
java.lang.Thread.State: TIMED_WAITING (parking)
...
</code>
 * </pre>
 *
 */

public class ThreadLineParser4 extends BaseFastThreadParser {
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser4.class);
    public static final String OS_PRIO = "os_prio";
    public static final String ELAPSED_TIME = "elapsed";
    public static final String CPU = "cpu";
    public static final String ALLOCATED = "allocated";
    public static final String DEFINED_CLASSES = "defined_classes";

    /**
     * A line counts as this format only when both "cpu=" and "elapsed=" appear, so a header with
     * just one of them is not claimed here.
     */
    public static boolean isTopLine(String currentLine) {
        return currentLine.contains("cpu=") && currentLine.contains("elapsed=");
    }

    @Override
    public boolean isFirstLine(String currentLine) {
        return isTopLine(currentLine);
    }

    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
        // The thread is created before the try, so even if parsing fails part-way the caller still
        // gets an FThread with whatever fields were set.
        FThread thread = new FThread();
        try {
            thread.setName(ParserUtil.parseThreadName(currentLine));

            String priority = ParserUtil.readValue(currentLine, "prio");
            thread.setPriority(priority);

            setOSpriority(thread, currentLine);

            setCpuTime(thread, currentLine);

            setElapsedTime(thread, currentLine);

            setAllocatedMem(thread, currentLine);

            setDefinedClasses(thread, currentLine);

            thread.setThreadId(ParserUtil.readValue(currentLine, "tid"));
            thread.setNativeId(ParserUtil.readValue(currentLine, "nid"));

            thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));

            thread.setState(ThreadState.fromString(currentLine));

            // Peeking rather than consuming leaves a line that is not a socks line in the iterator
            // for the next parser step.
            if (iterator.hasNext()) {
                currentLine = iterator.peek();
                if (currentLine.indexOf("socks ") == -1) { // no socks line follows
                    return thread;
                } else { // skip the socks line
                    iterator.next();
                }

            } else {
                return thread;
            }

            // This check is reached only after a socks line was skipped; without one the method
            // has already returned, and any tid= line after the header is left unread.
            if (iterator.hasNext()) {
                currentLine = iterator.peek();
                int tIdIndex = currentLine.indexOf("tid=");

                if (tIdIndex != -1) {
                    currentLine = iterator.next(); //consume the tid= line

                    thread.setThreadId(ParserUtil.readValue(currentLine, "tid"));
                    thread.setNativeId(ParserUtil.readValue(currentLine, "nid"));
                    // Ids and state from this line overwrite the values taken from the header
                    // line.
                    thread.setState(ThreadState.fromString(currentLine));
                }
            }

        } catch (Exception e) {
            // currentLine may by now hold the peeked follow-up line rather than the header, so the
            // logged text is whichever line was last read.
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }

        return thread;
    }


    /**
     *  Sample:
     *
     *  "reactor-http-nio-2" #17 prio=5 os_prio=0 tid=0x00007f67bf09a000 nid=0x3e0a in Object.wait()  [0x00007f6704b46000]
     *
     *  The value "0" is being read from "os_prio"
     */
    public static void setOSpriority(FThread thread, String currentLine) {

        try {
            // A null result means the field was not read, and the OS priority is then left unset
            // rather than counted as an error.
            String osPriority = ParserUtil.readValue(currentLine, OS_PRIO);

            if (osPriority == null) return;

            thread.setOsPriority(Integer.parseInt(osPriority));

        } catch (Exception e) {
            s_logger.error("Failed to retrieve os_prio, because of: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     *  Sample:
     *   defined_classes=0
     *
     *   The value "0" is being read from "defined_classes"
     */
    private void setDefinedClasses(FThread thread, String currentLine) {

        try {
            String definedClasses = ParserUtil.readValue(currentLine, DEFINED_CLASSES);
            // There is no null check here, so a null value goes to Integer.parseInt, which throws;
            // the catch logs it and defined classes stays unset.
            thread.setDefinedClasses(Integer.parseInt(definedClasses));

        } catch (Exception e) {
            s_logger.error("Failed to retrieve defined_classes, because of: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     *  Sample:
     *   allocated=11236KB
     *
     *   The value "11236KB" is being read from "allocated"
     */
    private void setAllocatedMem(FThread thread, String currentLine) {

        try {
            String allocated = ParserUtil.readValue(currentLine, ALLOCATED);

            // When no unit can be split off, the whole raw string is treated as a byte count and
            // converted to KB.
            ValueBytes vb = BytesFormatter.extractValueBytes(allocated);

            float size = vb != null? BytesFormatter.convertToKB(vb.getValue(), vb.getFormat()): BytesFormatter.convertToKB(allocated, BytesFormatter.Format.b);

            thread.setAllocatedMem(size);

        } catch (Exception e) {
            s_logger.error("Failed to retrieve allocated, because of: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     *  Sample:
     *   elapsed=361.11s
     *
     *   The value "361.11" is being read from "elapsed"
     */
    public static void setElapsedTime(FThread thread, String currentLine) {

        try {
            String elapsedTime = ParserUtil.readValue(currentLine, ELAPSED_TIME);

            if (elapsedTime == null) return;

            // For "361.11s" the "s" sits at index 6, so the substring is "361.11" and 361.11 is
            // stored; a value with no "s" is parsed as it stands.
            int sIndex = elapsedTime.indexOf("s");

            if (sIndex != -1) {
                elapsedTime = elapsedTime.substring(0, sIndex);
            }

            thread.setElapsedTime(Double.parseDouble(elapsedTime));

        } catch (Exception e) {
            s_logger.error("Failed to retrieve elapsed, because of: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * #37 prio=3 os_prio=31 cpu=36135.46ms elapsed=361.11s tid=0x00007f5f3337b000 nid=0x4d03 waiting on condition  [0x000000012a311000] ========ThreadLineParser4
     *
     *  Sample:
     *   cpu=36135.46ms
     *
     *   The value "36135.46" is being read from "cpu".
     */
    public static void setCpuTime(FThread thread, String currentLine) {

        try {
            String cpuTime = ParserUtil.readValue(currentLine, CPU);

            if (cpuTime == null) return;

            // For "36135.46ms" the "ms" starts at index 8, leaving "36135.46", stored as 36135.46;
            // the unit is dropped, not converted.
            int msIndex = cpuTime.indexOf("ms");

            if (msIndex != -1) {
                cpuTime = cpuTime.substring(0, msIndex);
            }

            thread.setCpuTime(Double.parseDouble(cpuTime));

        } catch (Exception e) {
            s_logger.error("Failed to retrieve cpu, because of: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    @Override
    public boolean abortProcessingThread(String currentLine) {
        // A "Monitors:" line ends the current thread's block; a null line never does.
        if (currentLine != null && currentLine.contains("Monitors:")) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
}
