package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.util.YCUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the segment for throughput computations
 *
 */

public class ThroughputHTMLBuilder {
  private static final Logger s_logger = LogManager.getLogger(ThroughputHTMLBuilder.class);
  private String fireDrillIcon = "";
  private Severity severity;
  private String toThroughputContent = "None.";
  /**
   * Stays 0 when process() returns before computing it; it is also set for short runs that get no
   * severity.
   */
  private float gcTimePercentage; //this is really the GC stop time percentage

  /**
   * 1000 * 60 * 5 = 300,000 ms, i.e. runs shorter than five minutes are not judged.
   */
  public static int MEASUREMENT_DURATION_THRESHOLD_MS = 1000 * 60 * 5 ; //this is the minimum duration of a measurement for considering GC time percentage
  public static final String THROUGHPUT_TEXT_PREFIX = "Our analysis tells that your application is spending too much time on GC. <b>";
  public static final String THROUGHPUT_TEXT_SUFFIX = "% </b> of time is spent on GC. Too much GC activity degrades response time and increases CPU consumption. It's ideal to keep GC time under <b>";
  public static final String DUMMY = "______________" + HTMLGCReporter.newLine();
  /**
   * Warning threshold in percent; only reached when the percentage is below the configured danger
   * threshold.
   */
  public static final int REC_THRESHOLD = 5; //percent at or above which a warning is reported

  public ThroughputHTMLBuilder() {}

  /**
   * Get GC time in milliseconds
   */
  public static double getGCTime(GCAnalysisResult gcResult) {
    double gcTime = 0d; // milliseconds

    // Sources are tried in order: jstat total, then pause statistics, then cumulative time. Each
    // one is multiplied by 1000, so each is taken to be in seconds.
    GCStats gcStats = gcResult.getJVMHeapStats().getGCStats();
    JStatMetrics jstatMetrics = gcResult.getGcLog().getJstatMetrics();

    // jstat is used only when it reports a positive total. Zero falls through to the GC log
    // numbers.
    if (jstatMetrics != null && jstatMetrics.computeTotalGCTime() > 0) { // use jstat numbers
      gcTime = jstatMetrics.computeTotalGCTime() * 1000; // convert to ms
    }

    else if (gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) { // use gc log numbers,
      gcTime = gcStats.getPauseGCTimeStats().getTotalTime() * 1000; // convert to millis
    }

    // Use cumulative time as fallback
    else {
      gcTime = gcStats.getGcCumulativeTime() * 1000; // convert to millis
    }

    return(gcTime);
  }

  /**
   * Get allocation stall time in milliseconds.
   */
  public static double getAllocationStallTime(GCAnalysisResult gcResult) {

    try {
      GCTimeStats gcTimeStats = gcResult.getJVMHeapStats().getAllocationStallStats();

      // No allocation stall data counts as zero, so stop time is GC time alone.
      if (gcTimeStats == null) {
        return(0);
      }

      return(gcTimeStats.getTotalTime() * 1000); // convert to ms
    }

    catch (Exception e) {
      // Any failure also yields 0, so process() still reports on GC time.
      s_logger.error("Failed in getAllocationStallTime(): " + ExceptionUtil.getBriefDetails(e));
    }

    return(0);

  }

  /**
   * Track and report on GC Stop Time (GC time plus allocation stall time)
   */
  public void process(GCAnalysisResult gcResult, HttpServletRequest request) {
    try {
      long rawJVMDuration = GCUtil.rawJVMDuration(gcResult.getGcLog());

      // Guards the division below. The fields keep their defaults: "None." content and a null
      // severity.
      if (rawJVMDuration == 0L) {
        return;
      }

      if (gcResult.getJVMHeapStats() == null || gcResult.getJVMHeapStats().getGCStats() == null) {
        return;
      }

      double gcTime = getGCTime(gcResult); // collection time
      double allocationStallTime = getAllocationStallTime(gcResult);

      //We are defining the evil GC stop time as a sum of the time spent in the actual GC and the time spent
      //in allocation stalls
      double totalStopTime = gcTime + allocationStallTime;

      // Compute GC stop time percentage
      gcTimePercentage = 100 * ((float)totalStopTime / rawJVMDuration);

      //Throughput measurement not needed for short duration JVMs
      if (rawJVMDuration < MEASUREMENT_DURATION_THRESHOLD_MS) { // skip computations
        return;
      }

      // The configured value is a throughput target. A target of 95 puts the danger line at a GC
      // time of 5% or more.
      float thresholdGCThroughput = 100 - Threshold.GC_THROUGHPUT_PERCENTAGE.value(YCUtil.appName(request), request);

      // Danger is checked first. If the danger line is at or below REC_THRESHOLD, the warning
      // branch can never be reached.
      if (gcTimePercentage >= thresholdGCThroughput) {
        fireDrillIcon = HTMLGCReporter.danger();
        severity = Severity.DANGER;
        toThroughputContent = THROUGHPUT_TEXT_PREFIX + DataFormatter.decimalFormat(gcTimePercentage) + THROUGHPUT_TEXT_SUFFIX + thresholdGCThroughput + "%</b>." + BusinessOppurtunity.POOR_THROUGHPUT.widget(request);
        s_logger.info(BusinessOppurtunity.POOR_THROUGHPUT.logMessage());
      }

      else if (gcTimePercentage >= REC_THRESHOLD) {
        fireDrillIcon = HTMLGCReporter.warning();
        severity = Severity.WARNING;
        toThroughputContent = THROUGHPUT_TEXT_PREFIX + DataFormatter.decimalFormat(gcTimePercentage) + THROUGHPUT_TEXT_SUFFIX + REC_THRESHOLD + "%</b>." + BusinessOppurtunity.POOR_THROUGHPUT.widget(request);
        s_logger.info(BusinessOppurtunity.GC_THROUGHPUT_IMPROVEMENTS.logMessage());
      }

    }

    catch (Exception e) { // even through I do my best to see that I don't reach here through extensive null checks above, I still catch it
      // Fields assigned before the failure keep their values.
      s_logger.error("Failed to compute throughput: " + ExceptionUtil.getDetails(e));
    }
  }

  public String fireDrillIcon() {
    return fireDrillIcon;
  }

  public String toThroughputContent() {
    return toThroughputContent;
  }

  public float getGCTimePercentage() {
    return gcTimePercentage;
  }
  
  public void setGcTimePercentage(float gcTimePercentage) {
    this.gcTimePercentage = gcTimePercentage;
  }  
  
  public Severity getSeverity() {
    return severity;
  }
  
  protected void setSeverity(final Severity severity) {
    this.severity = severity;
  }
  
}
