/*
 * Checks how ThroughputHTMLBuilder turns a GC analysis into a GC time percentage, a severity, a
 * fire-drill icon and HTML text. Each test builds a GCAnalysisResult and passes it with a mocked
 * request, whose appName parameter selects per-application thresholds, then reads the builder's
 * results after process. The cases cover the danger and warning bands, allocation stalls added to
 * pause time, short and empty runs, a per-application target read from a settings file in a
 * temporary config directory, and the order in which the GC time source is chosen.
 */
package com.renvalor.diamondgc.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThroughputHTMLBuilderTest {

    /**
     * Ten minutes is long enough for a severity verdict; shortRunGetsPercentageButNoSeverity shows
     * that one minute is not.
     */
    private static final long TEN_MINUTES_MS = 600_000L;

    /** A run of durationMs whose GC pauses took pauseSeconds in all. */
    private static GCAnalysisResult run(long durationMs, double pauseSeconds) {
        GCStats gcStats = new GCStats(new GCTimeStats(10, pauseSeconds), 0);
        // The log starts at 1,000 ms, so only the span durationMs matters; the second JVMHeapStats
        // argument, the stall stats, is null, so pauses alone make up the GC time.
        return new GCAnalysisResult(new JVMHeapStats(gcStats, null), new GCLog(1_000L, 1_000L + durationMs, null));
    }

    private static ThroughputHTMLBuilder process(GCAnalysisResult result, String appName) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Same parameter name as YCUtil.APP_NAME_PARAM; returning null leaves the builder on its
        // default thresholds, as the null-app tests show.
        when(request.getParameter("appName")).thenReturn(appName);
        ThroughputHTMLBuilder builder = new ThroughputHTMLBuilder();
        builder.process(result, request);
        return builder;
    }

    @Test
    void longRunPastDangerLineIsDanger() {
        ThroughputHTMLBuilder builder = process(run(TEN_MINUTES_MS, 120), null);

        assertEquals(Severity.DANGER, builder.getSeverity());
        assertEquals(HTMLGCReporter.danger(), builder.fireDrillIcon());
        // 120 s of pauses over 600,000 ms is 120,000 / 600,000 = 20 percent, past the 10 percent
        // danger line the text shows.
        assertEquals(20f, builder.getGCTimePercentage(), 0.001);
        assertTrue(builder.toThroughputContent().contains("<b>20% </b>"), builder.toThroughputContent());
        assertTrue(builder.toThroughputContent().contains("under <b>10.0%</b>"), builder.toThroughputContent());
    }

    @Test
    void longRunBetweenFivePercentAndDangerLineIsWarning() {
        // 36 s over ten minutes is 6 percent: above the 5 percent warning line but under the 10
        // percent danger line, hence WARNING.
        ThroughputHTMLBuilder builder = process(run(TEN_MINUTES_MS, 36), null);

        assertEquals(Severity.WARNING, builder.getSeverity());
        assertEquals(HTMLGCReporter.warning(), builder.fireDrillIcon());
        assertTrue(builder.toThroughputContent().contains("<b>6% </b>"), builder.toThroughputContent());
        assertTrue(builder.toThroughputContent().contains("under <b>5%</b>"), builder.toThroughputContent());
    }

    @Test
    void allocationStallsCountAsStopTime() {
        GCStats gcStats = new GCStats(new GCTimeStats(10, 12), 0);
        // The second GCTimeStats holds allocation stalls: 12 s of pauses plus 24 s of stalls make
        // 36 s, which is 6 percent of ten minutes.
        GCAnalysisResult result = new GCAnalysisResult(new JVMHeapStats(gcStats, new GCTimeStats(3, 24)), new GCLog(0L, TEN_MINUTES_MS, null));

        ThroughputHTMLBuilder builder = process(result, null);

        assertEquals(6f, builder.getGCTimePercentage(), 0.001);
        assertEquals(Severity.WARNING, builder.getSeverity());
    }

    @Test
    void shortRunGetsPercentageButNoSeverity() {
        // A one-minute run still yields 30 / 60 = 50 percent, yet gives no severity and only
        // "None." as text.
        ThroughputHTMLBuilder builder = process(run(60_000L, 30), null);

        assertEquals(50f, builder.getGCTimePercentage(), 0.001);
        assertNull(builder.getSeverity());
        assertEquals("None.", builder.toThroughputContent());
    }

    @Test
    void zeroDurationOrNoHeapStatsGivesNone() {
        // A run of zero length and a result with null heap stats must both give no severity,
        // "None." and an empty icon.
        for (GCAnalysisResult result : new GCAnalysisResult[] {run(0L, 120), new GCAnalysisResult(null, new GCLog(0L, TEN_MINUTES_MS, null))}) {
            ThroughputHTMLBuilder builder = process(result, null);

            assertNull(builder.getSeverity());
            assertEquals("None.", builder.toThroughputContent());
            assertEquals("", builder.fireDrillIcon());
        }
    }

    @Test
    void appTargetFromSettingsFileChangesVerdict(@TempDir Path configDir) throws Exception {
        // A 97 percent throughput target for shop moves the danger line below 6 percent, so the
        // same 36-second run is DANGER for shop, while billing, with no entry, keeps the default
        // WARNING.
        Files.writeString(configDir.resolve("threshold-settings.json"), "{\"shop\": {\"GC_THROUGHPUT_PERCENTAGE\": 97}}");
        // A JVM-wide property, cleared in finally so later tests read the default settings again.
        System.setProperty(FileUtil.CONFIG_DIR_PROPERTY, configDir.toString());
        try {
            assertEquals(Severity.DANGER, process(run(TEN_MINUTES_MS, 36), "shop").getSeverity());
            assertEquals(Severity.WARNING, process(run(TEN_MINUTES_MS, 36), "billing").getSeverity());
        } finally {
            System.clearProperty(FileUtil.CONFIG_DIR_PROPERTY);
        }
    }

    @Test
    void gcTimeTakesJstatThenPausesThenCumulativeTime() {
        GCLog withJstat = new GCLog(0L, TEN_MINUTES_MS, new JStatMetrics(2, 1));
        GCLog zeroJstat = new GCLog(0L, TEN_MINUTES_MS, new JStatMetrics(0, 0));
        JVMHeapStats pauses = new JVMHeapStats(new GCStats(new GCTimeStats(4, 5), 7), null);
        JVMHeapStats noPauses = new JVMHeapStats(new GCStats(new GCTimeStats(0, 5), 7), null);

        // Non-zero jstat metrics take precedence: 2 + 1 seconds give 3000 ms, ignoring the 5 s of
        // pauses.
        assertEquals(3000d, ThroughputHTMLBuilder.getGCTime(new GCAnalysisResult(pauses, withJstat)));
        // All-zero jstat falls back to the pause total of 5 s, that is 5000 ms, not the 7 s
        // cumulative figure.
        assertEquals(5000d, ThroughputHTMLBuilder.getGCTime(new GCAnalysisResult(pauses, zeroJstat)));
        // When the first GCTimeStats value is 0, the 7 s from GCStats is used, that is 7000 ms.
        assertEquals(7000d, ThroughputHTMLBuilder.getGCTime(new GCAnalysisResult(noPauses, zeroJstat)));
        // With the stall stats null, the stall time is 0.
        assertEquals(0d, ThroughputHTMLBuilder.getAllocationStallTime(new GCAnalysisResult(pauses, withJstat)));
    }
}
