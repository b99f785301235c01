/*
 * Builds the HTML fragments and inline chart scripts for the metrics landing and detail pages, and
 * computes the per-timestamp averages those charts plot. Markup builders (app boxes, per-JVM table
 * rows, pagination) concatenate HTML into a StringBuilder. Data builders fetch per-app metric
 * lines through M3MetricsReader, filter them to a time window, average them with avgThroughPutApp
 * or avgCPUApp, and hand the result back to M3MetricsReader to become JSON. Time helpers produce
 * timestamps in the "yyyy-MM-ddTHH-mm-ss" form, with dashes in the time part, which the filters
 * compare against. No state is shared beyond the logger and format constants, and most builders
 * log any exception and return partial output or null.
 */
package com.renvalor.ycrash.report;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.entity.Org;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.entity.m3.TopMetrics;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.M3ActionsServlet;
import com.renvalor.ycrash.ui.helptext.HelpTextM3;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;

/**
 * Has no instance fields; every member is static and works only on its arguments, the logger and
 * the constants below.
 */
public class M3LandingPageHTMLBuilder {
   private static final Logger s_logger = LogManager.getLogger(M3LandingPageHTMLBuilder.class);
   /**
    * getDateFormat picks one of these by span in hours, and the chart builders embed a dateFormat
    * string verbatim as both the axis label and crosshair valueFormatString.
    */
   public static final String MMM_D_HH_MM_TT = "MMM D, hh:mm tt";
   public static final String MMM_D_YYYY = "MMM D, YYYY";
   public static final String HH_mm_ss = "HH:mm:ss";
   public static final String HH_mm = "HH:mm";
   public static final String MMM_D_HH_mm = "MMM D HH:mm";
   public static final String DAY_D_HH_mm = "day D' HH:mm";
   public static final String MMM_D = "MMM D";

   /**
    * Emits one box per app with an empty Memory chart area; the map values are read only for their
    * size, and an empty list marks that app as having no metrics. A null or empty map gives the
    * single no-data box instead of the container.
    */
   public static String buildM3AppHTMLDivs(Map<String, List<String>> appMetricsJSON) {
      StringBuilder builder = new StringBuilder();

      try {
         if (appMetricsJSON == null || appMetricsJSON.isEmpty()) {
            builder.append("<div class=\"box box-no-data\">").append("<img class=\"no-data-img\" src=\"assets/yc-images/img-no-m3.svg\" alt=\"No Problems\"/>").append("<h3 class=\"no-data-heading\">No metrics found</h3>").append("<p class=\"no-data-text\">To know how to activate Micro-Metrics Monitoring, <a href=\"yc-360-script-setup.jsp\" target=\"_blank\" class=\"hyperlink font-underline font-semibold\">Refer here</a></p>").append("</div>");
            return builder.toString();
         }

         // The two container divs opened below are closed only when count reaches the map size,
         // that is after the final entry has been appended.
         int count = 0;
         builder.append("<div class=\"row\"><div class=\"boxes-container\">");

         for(Entry<String, List<String>> apps : appMetricsJSON.entrySet()) {
            // Elements are keyed by the app name: the chart wrapper uses the key itself, the
            // loader appends "loader" and the hidden input appends "-timezone". An app with an
            // empty list gets the no-metrics class and message inside the wrapper instead of a
            // blank chart area.
            builder.append("<div class=\"box-wrapper\">").append("<h3 class=\"wrapper-heading\">" + apps.getKey() + "<a onclick=\"openM3AppPage('" + apps.getKey() + "')\" class=\"appName hyperlink\"> (see all metrics)</a></h3>").append("<div class=\"box box-chart box-chart-type2 loading\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">Memory</h3>").append("</header>").append("<div class=\"section-loader fill-space\" id=\"" + apps.getKey() + "loader\"></div>").append("<input type='hidden' id=" + apps.getKey() + "-timezone>").append("<div class=\"chart-container chart-container-line\">").append("<div class=\"chart-wrapper" + (apps.getValue().size() == 0 ? " no-metrics" : "") + "\" id=\"" + apps.getKey() + "\">" + (apps.getValue().size() == 0 ? "<p>No Metrics Found in Last 30 Minutes</p>" : "")).append("</div>").append("</div>").append("</div>").append("<script>").append("</script>").append("</div>");
            ++count;
            if (appMetricsJSON.size() == count) {
               builder.append("</div></div>");
            }
         }
      } catch (Exception e) {
         s_logger.error("Failed to build Application HTML divs: " + ExceptionUtil.getDetails(e));
      }

      return builder.toString();
   }
   /**
    * Same layout as buildM3AppHTMLDivs but with two boxes per app, Memory then CPU; the map values
    * are again read only for their size.
    */
   public static String buildM3AppHTMLDivsNew(Map<String, List<TopMetrics>> appMetricsJSON) {
   	      StringBuilder builder = new StringBuilder();
   	      try {
   	         if (appMetricsJSON == null || appMetricsJSON.isEmpty()) {
   	            builder.append("<div class=\"box box-no-data\">").append("<img class=\"no-data-img\" src=\"assets/yc-images/img-no-m3.svg\" alt=\"No Problems\"/>").append("<h3 class=\"no-data-heading\">No metrics found</h3>").append("<p class=\"no-data-text\">To know how to activate Micro-Metrics Monitoring, <a href=\"yc-360-script-setup.jsp\" target=\"_blank\" class=\"hyperlink font-underline font-semibold\">Refer here</a></p>").append("</div>");
   	            return builder.toString();
   	         }
   	         int count = 0;
   	         builder.append("<div class=\"row\"><div class=\"boxes-container\">");
   	         for(Entry<String, List<TopMetrics>> apps : appMetricsJSON.entrySet()) {
   	            builder.append("<div class=\"box-wrapper\">").append("<h3 class=\"wrapper-heading\">" + apps.getKey() + "<a onclick=\"openM3AppPage('" + apps.getKey() + "')\" class=\"appName hyperlink\"> (see all metrics)</a></h3>").append("<div class=\"box box-chart box-chart-type2 loading\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">Memory</h3>").append("</header>").append("<div class=\"section-loader fill-space\" id=\"" + apps.getKey() + "loader\"></div>").append("<input type='hidden' id=" + apps.getKey() + "-timezone>").append("<div class=\"chart-container chart-container-line\">").append("<div class=\"chart-wrapper" + (apps.getValue().size() == 0 ? " no-metrics" : "") + "\" id=\"" + apps.getKey() + "\">" + (apps.getValue().size() == 0 ? "<p>No Metrics Found in Last 30 Minutes</p>" : "")).append("</div>").append("</div>").append("</div>").append("<script>").append("</script>").append("</div>");
   	          	// The CPU box mirrors the Memory box with a "1" suffix on every id (key+"1",
   	          	// key+"loader1", key+"-timezone-1") so both charts of one app can coexist on the
   	          	// page.
   	          	builder.append("<div class=\"box-wrapper\">").append("<h3 class=\"wrapper-heading\"></h3>").append("<div class=\"col-xs-12\" style=\"height:15px;\"></div>").append("<div class=\"box box-chart box-chart-type2 loading\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">CPU</h3>").append("</header>").append("<div class=\"section-loader fill-space\" id=\"" + apps.getKey() + "loader1\"></div>").append("<input type='hidden' id=" + apps.getKey() + "-timezone-1>").append("<div class=\"chart-container chart-container-line\">").append("<div class=\"chart-wrapper" + (apps.getValue().size() == 0 ? " no-metrics" : "") + "\" id=\"" + apps.getKey() + "1\">" + (apps.getValue().size() == 0 ? "<p>No Metrics Found in Last 30 Minutes</p>" : "")).append("</div>").append("</div>").append("</div>").append("<script>").append("</script>").append("</div>");

   	            ++count;
   	            if (appMetricsJSON.size() == count) {
   	               builder.append("</div></div>");
   	            }
   	         }
   	      } catch (Exception e) {
   	         s_logger.error("Failed to build Application HTML divs: " + ExceptionUtil.getDetails(e));
   	      }
   	      return builder.toString();
   }

   /**
    * Emits Memory and CPU boxes per app name, each followed by a script from buildJS that creates
    * an empty chart bound to the wrapper id, ready to receive data points later.
    */
   public static String buildM3AppHTMLWidgets(List<String> apps) {
      StringBuilder builder = new StringBuilder();

      try {
         if (apps == null || apps.isEmpty()) {
            builder.append("<div class=\"box box-no-data\">").append("<img class=\"no-data-img\" src=\"assets/yc-images/img-no-m3.svg\" alt=\"No Problems\"/>").append("<h3 class=\"no-data-heading\">No metrics found</h3>").append("<p class=\"no-data-text\">To know how to activate Micro-Metrics Monitoring, <a href=\"yc-360-script-setup.jsp\" target=\"_blank\" class=\"hyperlink font-underline font-semibold\">Refer here</a></p>").append("</div>");
            return builder.toString();
         }

         int count = 0;
         builder.append("<div class=\"row\"><div class=\"boxes-container\">");

         for(String app : apps) {
            // The chart variable name uses "Mem" plus the loop index rather than the app name, so
            // each app gets a distinct script variable whatever characters its name contains. The
            // heading and title elements get ids app+"_heading" and app+"title".
            builder.append("<div class=\"box-wrapper\">").append("<h3 class=\"wrapper-heading\" id='" + app + "_heading'>" + app + "<a onclick=\"openM3AppPage('" + app + "')\" class=\"appName hyperlink\"> (see all metrics)</a></h3>").append("<div class=\"box box-chart box-chart-type2 loading\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\" id = \"" + app + "title\">Memory</h3>").append("</header>").append("<div class=\"section-loader fill-space\" id=\"" + app + "loader\"></div>").append("<input type='hidden' id=" + app + "-timezone>").append("<div class=\"chart-container chart-container-line\">").append("<div class=\"chart-wrapper\" id=\"" + app + "\">").append("</div>").append("</div>").append("</div>").append("<script>").append(buildJS(app, "Mem" + count)).append("</script>").append("</div>");
            // buildJS receives app+"1", the id of the CPU wrapper, so this chart binds to the CPU
            // box and not the Memory box above it.
            builder.append("<div class=\"box-wrapper\">").append("<h3 class=\"wrapper-heading\"></h3>").append("<div class=\"col-xs-12\" style=\"height:15px;\"></div>").append("<div class=\"box box-chart box-chart-type2 loading\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">CPU (%)</h3>").append("</header>").append("<div class=\"section-loader fill-space\" id=\"" + app + "loader1\"></div>").append("<input type='hidden' id=" + app + "-timezone-1>").append("<div class=\"chart-container chart-container-line\">").append("<div class=\"chart-wrapper\" id=\"" + app + "1\">").append("</div>").append("</div>").append("</div>").append("<script>").append(buildJS(app + "1", "CPU" + count)).append("</script>").append("</div>");
            ++count;
            if (apps.size() == count) {
               builder.append("</div></div>");
            }
         }
      } catch (Exception e) {
         s_logger.error("Failed to build Application HTML divs: " + ExceptionUtil.getDetails(e));
      }

      return builder.toString();
   }

   /**
    * Looks up one day of throughput data per app for the current day. The returned map comes from
    * getThroughPutByApp alone; the value of the following getThroughPutByAppNew call is not kept.
    * On failure an empty map is returned.
    */
   public static Map<String, List<String>> getFilePathByApps(Org org) {
      Map<String, List<String>> tpFilepathsByApps = new HashMap<>();

      try {
         String startDate = BundleUploadServlet.getTimeStamp();
         // Only the date part before 'T' is used, passed as both start and end, so the query
         // covers a single calendar day.
         String[] startDateTime = startDate.split("T");
         tpFilepathsByApps = M3MetricsReader.getThroughPutByApp(org, startDateTime[0], startDateTime[0]);
         M3MetricsReader.getThroughPutByAppNew(org, startDateTime[0], startDateTime[0]);
      } catch (Exception e) {
         s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
      }

      return tpFilepathsByApps;
   }
   /**
    * Same single-day lookup as getFilePathByApps, but with the caller's timestamp and the
    * TopMetrics reader. A timestamp with no 'T' is used whole as the date, and a null timestamp
    * ends in the catch, giving an empty map.
    */
   public static Map<String, List<TopMetrics>> getFilePathByApps1(Org org,String timestamp) {
      Map<String, List<TopMetrics>> topMap = new HashMap<>();
	    try {
            String[] startDateTime = timestamp.split("T");

	        topMap = M3MetricsReader.getThroughPutByAppNew(org, startDateTime[0], startDateTime[0]);
	      } catch (Exception e) {
	         s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
	      }
	   	   return topMap;
   }
   /**
    * Returns the distinct apps seen in the 72 hours before now, with the window computed in the
    * caller's zone and sent to the reader as UTC wall-clock strings. An unknown zone id makes
    * ZoneId.of throw, and the method then returns null, so callers must handle null.
    */
   public static List<String> getActiveAppsWithin72Hours(String org, String timezone) {
      try {
         s_logger.info("what is timezone in getActiveAppsWithin72Hours()-> " + timezone);
         ZoneId localZoneId = ZoneId.of(timezone);
         ZonedDateTime endTimeLocal = ZonedDateTime.now(localZoneId);
         // minusHours on a ZonedDateTime moves along the instant timeline, so the window is
         // exactly 72 elapsed hours even across a daylight-saving change.
         ZonedDateTime startTimeLocal = endTimeLocal.minusHours(72L);
         ZonedDateTime endTimeUTC = endTimeLocal.withZoneSameInstant(ZoneId.of("UTC"));
         ZonedDateTime startTimeUTC = startTimeLocal.withZoneSameInstant(ZoneId.of("UTC"));
         // The pattern has no zone or offset field and uses colons, so st and et look like
         // "yyyy-MM-ddTHH:mm:ss" in UTC, unlike the dash form used by the other helpers.
         DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
         s_logger.info("startTimeUTC->" + startTimeUTC.toString());
         String st = startTimeUTC.format(formatter);
         String et = endTimeUTC.format(formatter);
         s_logger.info("after format ->" + st);
         st = st.replace("Z", "");
         et = et.replace("Z", "");
         List<String> uniqueAppsWithin72Hours = M3MetricsReader.getUniqueAppsWithin72Hours(org, st, et);
         return uniqueAppsWithin72Hours;
      } catch (Exception e) {
         s_logger.error("Failed to active apps within 72 hours: " + ExceptionUtil.getDetails(e));
         return null;
      }
   }

   /**
    * Takes the file paths as one JSON-array-like string, reads each file, keeps the last 30
    * minutes of each relative to now in that app's zone, averages them, and returns a chart JSON
    * array; null on any failure. The timezoneID list is filled as a side effect.
    */
   public static JSONArray buildAppsJSON(Org org, String tpFilepathsByApps, List<String> timezoneID, Boolean isLandingPage) {
      try {
         StoreMan storeMan = new StoreMan(org);
         // Strips all brackets and double quotes and then splits on commas, so "[\"a/x\",\"b/y\"]"
         // becomes a/x and b/y; a path containing a comma, bracket or quote would be broken apart
         // or altered.
         tpFilepathsByApps = tpFilepathsByApps.replaceAll("\\[", "").replaceAll("\\]", "").replace("\"", "");
         List<String> tpFilePaths = Arrays.asList(tpFilepathsByApps.split(","));
         List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildMetrics(storeMan, tpFilePaths);
         List<List<String>> allFilteredTP = new ArrayList<>();

         for(Map<String, List<String>> tpMetric : tpMetrics) {
            // getStartDate appends to the shared timezoneID list and always reads its first entry,
            // so the first zone found in any metric decides the "now" used for every later metric.
            String startDate = getStartDate(tpMetric, timezoneID);
            // The start date has the form "yyyy-MM-ddTHH-mm-ss", so index 0 is the date and index
            // 1 the dash-separated time.
            String[] startDateTime = startDate.split("T");
            // Only metrics from the last 30 minutes are kept
            LocalDateTime thirtyMinTime = LocalDateTime.of(LocalDate.parse(startDateTime[0]), LocalTime.parse(startDateTime[1].replace("-", ":"))).minusMinutes(30L);
            // The time half is turned into colon form for parsing, e.g. "14-05-09" becomes
            // 14:05:09, minus 30 minutes gives 13:35:09, and LocalDateTime.toString plus the
            // colon-to-dash replace yields "…T13-35-09" for filterMetrics. When seconds are zero,
            // toString omits them, so the bound becomes "…T13-35".
            List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric, thirtyMinTime.toString().replace(":", "-"), startDate);
            if (filteredMetrics != null && filteredMetrics.size() != 0) {
               allFilteredTP.add(filteredMetrics);
            }
         }

         List<String> averageThroughPut = avgThroughPutApp(allFilteredTP, isLandingPage);
         // The first entry of the first surviving list is passed as the OS type; when nothing
         // survives the filter, LINUX is used.
         return M3MetricsReader.buildJSONArray(averageThroughPut, allFilteredTP.isEmpty() ? OSType.LINUX.name() : allFilteredTP.get(0).get(0));
      } catch (Exception e) {
         s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
         return null;
      }
   }
   /**
    * Builds the landing chart data for one app around a timestamp: element 0 of the result holds
    * the MEM or TP series chosen by status, and element 1, present only when non-empty, the CPU
    * series. There is no try block, so reader or parsing exceptions reach the caller.
    */
   public static JSONArray buildAppsJSONNew(String org, List<String> timezoneID,boolean status,String appName,String timestamp,String tz) {
    	 List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildTopMetricsByTimezone(org, appName, timestamp, tz);
         List<List<String>> allFilteredTP = new ArrayList<>();
         String osType =null;
         for(Map<String, List<String>> tpMetric : tpMetrics) {
        	 for(Map.Entry<String, List<String>> map : tpMetric.entrySet()) {
        		 List<String> list = map.getValue();
        		 // Each entry is rewritten in place to just its metrics payload, so the reader's
        		 // lists must be mutable and are changed for any other holder of them.
        		 for(int i=0;i<list.size();i++) {
        			 // Each entry holds time, OS type and the top metrics, comma separated
        			 String[] timeAndTopMetrics = list.get(i).split(",");
        			 // osType is overwritten on every entry, so the last entry processed decides
        			 // it; with no entries at all it stays null. An entry with fewer than three
        			 // comma fields throws here.
        			 osType = timeAndTopMetrics[1];
        			 // Only the third comma field is kept, so a payload that itself contains
        			 // commas would be cut at the first of them.
        			 list.set(i, timeAndTopMetrics[2].trim());
        		 }
        		 allFilteredTP.add(list);
        	 }
         }
         List<String> averageThroughPut = avgThroughPutApp(allFilteredTP, status);
         // avgCPUApp does not read its boolean argument; CPU values are averaged the same way
         // whatever flag is passed.
         List<String> averageCPU = avgCPUApp(allFilteredTP, true);
         JSONArray jsonArray = M3MetricsReader.buildJSONArray(averageThroughPut, osType);
         JSONArray cpuJsonArray = M3MetricsReader.buildCPUJSONArray(averageCPU, osType);
         JSONArray combinedArray = new JSONArray();
         // The memory or throughput series is always placed at index 0 so the page can find it
         // even when no CPU array follows.
         combinedArray.put(0, jsonArray);

         if(!cpuJsonArray.isEmpty())
        	 combinedArray.put(1, cpuJsonArray);

        return combinedArray;
}
   /**
    * Scans every metric list for its first "timezoneID:" entry, appends each value found to the
    * caller's list, and returns the current time in the first collected zone, or
    * BundleUploadServlet.getTimeStamp() when none is collected or the first is invalid. Because
    * the list accumulates across calls, one found zone governs every later call that shares the
    * list.
    */
   public static String getStartDate(Map<String, List<String>> tpMetric, List<String> timezoneID) {
      try {
         for(Entry<String, List<String>> metrics : tpMetric.entrySet()) {
            for(String metric : metrics.getValue()) {
               if (metric.startsWith("timezoneID:")) {
                  // The split limit of 2 keeps colons inside the zone id, so
                  // "timezoneID:GMT+05:30" yields "GMT+05:30" rather than "GMT+05".
                  timezoneID.add(metric.split(":", 2)[1]);
                  break;
               }
            }
         }
      } catch (Exception e) {
         s_logger.error("Failed to get time by timezone: " + ExceptionUtil.getDetails(e));
      }

      return !timezoneID.isEmpty() && StringUtil.isValid(timezoneID.get(0)) ? getTimeByTimezone(timezoneID.get(0)) : BundleUploadServlet.getTimeStamp();
   }

   /**
    * Formats the current time in the given zone as "yyyy-MM-ddTHH-mm-ss" with zero padding; for
    * example hour 7, minute 5, second 3 become "T07-05-03". Java's TimeZone.getTimeZone falls back
    * to GMT for an unrecognised id, so this never fails on a bad id.
    */
   private static String getTimeByTimezone(String timezoneID) {
      TimeZone timeZone = TimeZone.getTimeZone(timezoneID);
      Calendar now = Calendar.getInstance(timeZone);
      int year = now.get(Calendar.YEAR);
      // Calendar months are zero-based, so index 2 is written as "03".
      int month = now.get(Calendar.MONTH) + 1;
      int day = now.get(Calendar.DAY_OF_MONTH);
      int hour = now.get(Calendar.HOUR_OF_DAY);
      int minute = now.get(Calendar.MINUTE);
      int second = now.get(Calendar.SECOND);
      StringBuilder builder = new StringBuilder();
      builder.append(year).append("-").append(month >= 10 ? month : "0" + month).append("-").append(day >= 10 ? day : "0" + day).append("T").append(hour >= 10 ? hour : "0" + hour).append("-").append(minute >= 10 ? minute : "0" + minute).append("-").append(second >= 10 ? second : "0" + second);
      return builder.toString();
   }

   /**
    * Reads the given metric files, keeps each file's lines between startDate and endDate (dash
    * form expected by filterMetrics), averages TP or MEM per timestamp and returns the chart JSON
    * string; null if anything throws.
    */
   public static String buildTPJSON(Org org, List<String> tpFilepathsByApps, String startDate, String endDate, Boolean isLandingPage) {
      try {
         StoreMan storeMan = new StoreMan(org);
         List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildMetrics(storeMan, tpFilepathsByApps);
         List<List<String>> allFilteredTP = new ArrayList<>();

         for(Map<String, List<String>> tpMetric : tpMetrics) {
            List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric, startDate, endDate);
            if (filteredMetrics != null && filteredMetrics.size() != 0) {
               allFilteredTP.add(filteredMetrics);
            }
         }

         List<String> averageThroughPut = avgThroughPutApp(allFilteredTP, isLandingPage);
         return M3MetricsReader.buildJSON(averageThroughPut, Boolean.FALSE);
      } catch (Exception e) {
         s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
         return null;
      }
   }

   /**
    * Builds the memory or throughput chart JSON for one app between two UTC dash-form timestamps.
    * Entries are reduced to their metrics payload, both bounds are converted to the app's local
    * time so they match the entry timestamps, then filtering, averaging and JSON building follow.
    * The path list argument is not read; null on failure.
    */
   public static String buildMemJSON(String org, List<String> tpFilepathsByApps, String startDate, String endDate, Boolean isLandingPage,String appName,String timezone) {
      try {
         List<Map<String, List<String>>> topMetrics = M3MetricsReader.buildTopMetrics(org, appName, startDate, endDate, timezone);
         OSType osType = null;

         for(Map<String, List<String>> tpMetric : topMetrics) {
            for(Entry<String, List<String>> map : tpMetric.entrySet()) {
                List<String> list = map.getValue();
                if (osType == null) {
                    // The OS type is read before the loop below strips each entry to its payload,
                    // since getOSTypeNew needs the raw "time,OS,metrics" entries; a null result
                    // lets the next list try again.
                    osType = M3MetricsReader.getOSTypeNew(list);
                 }
               for(int i = 0; i < list.size(); ++i) {
            	   String timeAndTopMetrics = list.get(i);
                  list.set(i, timeAndTopMetrics.split(",")[2].trim());
               }
            }
         }

         // For a start of "yyyy-MM-ddT10-30-00" the time half becomes "10:30:00", joined to the
         // date with a space for convertToLocalTime, and the local result is turned back into the
         // dash form; the date's own dashes are untouched because only colons are replaced.
         String[] parts = startDate.split("T");
         startDate = TimeNormalizer.convertToLocalTime(parts[0] + " " + parts[1].replace("-", ":"), timezone);
         startDate = startDate.replace(" ", "T").replace(":", "-");
         parts = endDate.split("T");
         endDate = TimeNormalizer.convertToLocalTime(parts[0] + " " + parts[1].replace("-", ":"), timezone);
         endDate = endDate.replace(" ", "T").replace(":", "-");
         s_logger.info("html builder startDate->" + startDate);
         s_logger.info("html builder endDate->" + endDate);
         List<List<String>> filteredTP = new ArrayList<>();

         for(Map<String, List<String>> tpMetric : topMetrics) {
        	s_logger.info("tpMetric data->" + tpMetric);
            List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric, startDate, endDate);
            if (filteredMetrics != null && filteredMetrics.size() != 0) {
               filteredTP.add(filteredMetrics);
            }
         }

         List<String> averageThroughPut = avgThroughPutApp(filteredTP, isLandingPage);

         // Averages come back as "timestamp=value"; any colon in the timestamp key is turned into
         // a dash so buildJSON receives the same dash form as the rest of the page.
         for(int i = 0; i < averageThroughPut.size(); ++i) {
            String value = averageThroughPut.get(i);
            value = value.replace(":", "-");
            averageThroughPut.set(i, value);
         }

         return M3MetricsReader.buildJSON(averageThroughPut, Boolean.FALSE, osType);
      } catch (Exception e) {
         s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
         return null;
      }
   }

   // Groups the MEM (landing page) or TP values by timestamp and averages them; zero totals are dropped
   public static List<String> avgThroughPutApp(List<List<String>> allFilteredMetrics, boolean isLandingPage) {
      // Each input line has the form "timestamp=KEY:value;KEY:value". Lines with no '=' are
      // skipped, and segments are matched with contains, so any segment holding "MEM:" or "TP:"
      // counts. A TreeMap orders timestamps as strings, which for zero-padded timestamps is
      // chronological order.
      List<String> averageThroughPut = new ArrayList<>();
      Map<String, List<String>> arrangedThroughput = new TreeMap<>();

      for(List<String> filteredMetrics : allFilteredMetrics) {
         for(String metric : filteredMetrics) {
            // Only the text before the first '=' and the text between the first and second '=' are
            // used; anything after a second '=' is ignored.
            String[] gcMetric = metric.split("=");
            if (gcMetric.length != 1) {
               String[] gcMetrics = gcMetric[1].split(";");

               for(String gcMets : gcMetrics) {
                  if (gcMets.contains(isLandingPage ? "MEM:" : "TP:")) {
                     if (arrangedThroughput.get(gcMetric[0]) == null) {
                        arrangedThroughput.put(gcMetric[0], new ArrayList<>());
                     }

                     // The value is the text after the first colon up to the next one. A segment
                     // such as "MEM:" with no value splits to a single element and throws here,
                     // and the exception reaches the caller.
                     arrangedThroughput.get(gcMetric[0]).add(gcMets.split(":")[1]);
                  }
               }
            }
         }
      }

      for(Entry<String, List<String>> avgTPs : arrangedThroughput.entrySet()) {
         double throughPutTotal = 0.0;

         // A "null" value adds nothing to the total but still counts in the divisor: "MEM:40" and
         // "MEM:null" at one timestamp give 40 / 2 = 20.0, emitted as "timestamp=20.0". Any other
         // non-numeric text makes Double.valueOf throw.
         for(String throughPutValue : avgTPs.getValue()) {
            if (!throughPutValue.equals("null")) {
               throughPutTotal += Double.valueOf(throughPutValue);
            }
         }

         if (throughPutTotal != 0.0) {
            throughPutTotal /= avgTPs.getValue().size();
            averageThroughPut.add(avgTPs.getKey() + "=" + throughPutTotal);
         }
      }

      return averageThroughPut;
   }

   /**
    * Groups "CPU:" segments by timestamp and averages them exactly as avgThroughPutApp does,
    * except that zero averages are kept; the boolean parameter is not read.
    */
   public static List<String> avgCPUApp(List<List<String>> allFilteredMetrics, boolean isLandingPage) {
      List<String> averageCPU = new ArrayList<>();
      Map<String, List<String>> arrangedCpu = new TreeMap<>();

      for(List<String> filteredMetrics : allFilteredMetrics) {
         for(String metric : filteredMetrics) {
            String[] gcMetric = metric.split("=");
            if (gcMetric.length != 1) {
               String[] gcMetrics = gcMetric[1].split(";");

               for(String gcMets : gcMetrics) {
                  if (gcMets.contains("CPU:")) {
                     if (arrangedCpu.get(gcMetric[0]) == null) {
                        arrangedCpu.put(gcMetric[0], new ArrayList<>());
                     }

                     arrangedCpu.get(gcMetric[0]).add(gcMets.split(":")[1]);
                  }
               }
            }
         }
      }

      for(Entry<String, List<String>> avgCPUs : arrangedCpu.entrySet()) {
         double cpuTotal = 0.0;

         for(String cpuValue : avgCPUs.getValue()) {
            if (!cpuValue.equals("null")) {
               cpuTotal += Double.valueOf(cpuValue);
            }
         }

         // "null" entries count in the divisor, so "CPU:50" and "CPU:null" give 25.0, and a
         // timestamp with only "null" values yields 0.0 rather than being dropped.
         cpuTotal /= avgCPUs.getValue().size();
         averageCPU.add(avgCPUs.getKey() + "=" + cpuTotal);
      }

      return averageCPU;
   }

   /**
    * Creates a chart bound to the element whose id is appName and stores it in the script variable
    * "chart"+appCount with no data points. The script uses default option objects and colour
    * variables (defaultTitleOptions, chartAccentColorDark and others) that must already be defined
    * on the page when it runs.
    */
   public static StringBuilder buildJS(String appName, String appCount) {
      StringBuilder builder = new StringBuilder();
      builder.append("var chart" + appCount + " = new CanvasJS.Chart(\"" + appName + "\",\n {animationEnabled: true,\naxisX: {\n...defaultTitleOptions,\n...defaultLabelOptions,\n...defaultAxisXLineOptions,\nvalueFormatString: \"hh:mm:ss\"\n},axisY: {\n...defaultTitleOptions,\n...defaultLabelOptions,\n...defaultAxisYLineOptions,\n...defaultAxisYLineOptions,\n},toolTip: {\n...defaultTooltipOptions,\ncontent: \"{label} : {y} {legendText}\"},data: [{\ntype: \"splineArea\",\nname: \"Area\",\ncolor: chartAccentColorDark,\nmarkerColor: chartAccentColorLight,\nmarkerSize: 10,\nmarkerBorderThickness: 2,\nmarkerBorderColor: \"#fff\",\ndataPoints: []\n}]});\n");
      return builder;
   }

   /**
    * Returns a complete script element that creates a chart in element appName, held in variable
    * "chart"+appName, so appName must also be usable inside a script identifier. array is inserted
    * verbatim as the dataPoints literal, markers are size 9 for scatter charts and 0 otherwise,
    * and units follow the value in the tooltip.
    */
   public static StringBuilder buildDynamicJS(String appName, String chartType, String array, String dateFormat, String units) {
      StringBuilder builder = new StringBuilder();
      builder.append("<script>var chart" + appName + " = new CanvasJS.Chart(\"" + appName + "\",\n {zoomEnabled: true,\nanimationEnabled: false,\ntoolTip: {\n...defaultTooltipOptions,\ncontent: \"{y} " + units + "\"},axisX: {\n...defaultTitleOptions,\n...defaultLabelOptions,\n...defaultAxisXLineOptions,\nvalueFormatString: \"" + dateFormat + "\",\ncrosshair: {\nenabled: true,\nsnapToDataPoint: true,\nvalueFormatString: \"" + dateFormat + "\"" + "\n}}\n" + ",axisY: {\n...defaultTitleOptions,\n...defaultLabelOptions,\n...defaultAxisYLineOptions,\n}," + "data: [{" + "type: \"" + chartType + "\",\n" + "markerSize: " + (chartType.equals("scatter") ? "9" : "0") + ",\n" + "color: chartAccentColorDark,\n" + "dataPoints: [" + array + "]\n" + "}]\n" + "});\n" + "</script>");
      return builder;
   }

   /**
    * Variant without the default option spreads. Ids starting with "td" register and use the
    * chartColorPalette colour set, and the y axis is capped at 100 only for non-scatter charts in
    * "%"; so the CPU spline from buildTableRow1 gets the cap while the "td" scatter gets the
    * palette. Values are shown with two decimals.
    */
   public static StringBuilder buildDynamicJS1(String appName, String chartType, String array, String dateFormat, String units) {
      StringBuilder builder = new StringBuilder();
      builder.append("<script>").append(appName.startsWith("td") ? "CanvasJS.addColorSet(\"chartColorPalette\", chartColorPalette);" : "")
      		.append("var chart" + appName + " = new CanvasJS.Chart(\"" + appName + "\",\n {"
      			+ "zoomEnabled: true,\n"
      			+ (appName.startsWith("td") ? "colorSet: \"chartColorPalette\"," : "") + "animationEnabled: false,\n"
      			+ "toolTip: {\n"
      			+ "content: \"{y} "+ units +"\"},"
      			+ "axisY: {\n"
      			+ "valueFormatString:\"#######\", \n"
    			+ (chartType.equals("scatter") ? "" : units.equals("%") ? "maximum: 100" :"")
    			+ "}\n"
      			+ ",axisX: {\n" + "valueFormatString: \"" + dateFormat + "\",\n"
      			+ "crosshair: {\n" + "enabled: true,\n" + "snapToDataPoint: true,\n"
      			+ "valueFormatString: \"" + dateFormat + "\"" +
      			"\n"
      			+ "}}\n"
      			+ ",data: [{type: \"" + chartType + "\",\n"
      			+ "markerSize: " + (chartType.equals("scatter") ? "9" : "0") + ",\n"
      			+ "color: chartAccentColorDark,\n" +
      			"yValueFormatString: \"#######.00\",\n" +
      			"dataPoints: [" + array + "]\n" +
      			"}]\n" +
      			"});\n" +
      			"</script>");
      return builder;
   }

   /**
    * Like buildDynamicJS1 without the colour set or the 100 cap, and it also declares an empty
    * script variable "dataChart"+appName next to the chart.
    */
   public static StringBuilder buildDynamicJS2(String appName, String chartType, String array, String dateFormat, String units) {
      StringBuilder builder = new StringBuilder();
      builder.append("<script> var dataChart" + appName + ";"+
    		  "var chart" + appName + " = new CanvasJS.Chart(\"" + appName + "\",\n {zoomEnabled: true,\nanimationEnabled: false,\n"
      			+ "toolTip: {\n"
      			+ "content: \"{y} "+ units +"\"},"
      			+ "axisY: {\n"
      			+ "valueFormatString:\"#######\" \n"
      			+ "}\n"
      			+ ",axisX: {\n" + "valueFormatString: \"" + dateFormat + "\",\n"
      			+ "crosshair: {\n" + "enabled: true,\n" + "snapToDataPoint: true,\n"
      			+ "valueFormatString: \"" + dateFormat + "\"" +
      			"\n"
      			+ "}}\n"
      			+ ",data: [{type: \"" + chartType + "\",\n"
      			+ "markerSize: " + (chartType.equals("scatter") ? "9" : "0") + ",\n"
      			+ "color: chartAccentColorDark,\n" +
      			"yValueFormatString: \"#######.00\",\n" +
      			"dataPoints: [" + array + "]\n" +
      			"}]\n" +
      			"});\n" +
      			"</script>");
      return builder;
   }

   /**
    * Renders one page of JVM rows, each with empty Threads, CPU and Memory boxes, then the
    * pagination bar. A page past the end renders no rows but still renders pagination; a null or
    * empty list gives only the no-metrics text.
    */
   public static String buildAppMetricsTable(List<String> JVMs, int pageNo, int limit) {
      StringBuilder builder = new StringBuilder();

      try {
         if (JVMs == null || JVMs.isEmpty()) {
            builder.append("<div>No Metrics Found</div>");
            return builder.toString();
         }
         // pageNo*limit - limit equals (pageNo-1)*limit; for page 3, limit 10 and 25 JVMs, rows 20
         // to 24 are shown. A pageNo below 1 gives a negative start, and the list access throws
         // into the catch, leaving partial HTML.
         int start = pageNo == 1 ? 0 : pageNo * limit - limit;
         int end = Math.min(start + limit, JVMs.size());

         for(int index = start; index < end; ++index) {
            // Each JVM string must contain a '-', since the row id is the index plus the text
            // between the first and second dash; the full string goes into the m3Actions call.
            builder.append("<div id='" + index + "_" + JVMs.get(index).split("-")[1] + "' class=\"row\">").append("<h6 class=\"heading\">").append("<a class=\"hyperlink m3-actions\" onclick=\"m3Actions('" + JVMs.get(index) + "')\"> " + JVMs.get(index) + "</a>").append("</h6>").append("<div class=\"boxes-container grid grid-12\">").append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12 loading\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">Threads   <span class=\"info-tooltip\">\n       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n       " + HelpTextM3.THREADS.getHelpText() + "\n       </span>\n   </span></h3>").append("</header>").append("<div class=\"section-loader fill-space\"></div>").append("<div class=\"chart-container no-data\">").append("</div>").append("</div>").append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12 loading\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">CPU (%)   <span class=\"info-tooltip\">\n       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n       " + HelpTextM3.CPU.getHelpText() + "\n       </span>\n   </span></h3>").append("</header>").append("<div class=\"section-loader fill-space\"></div>").append("<div class=\"chart-container\">").append("</div>").append("</div>").append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-12 grid-t-12 grid-m-12 loading\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">Memory    <span class=\"info-tooltip\">\n       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n       " + HelpTextM3.MEMORY.getHelpText() + "\n       </span>\n   </span></h3>").append("</header>").append("<div class=\"section-loader fill-space\"></div>").append("<div class=\"chart-container\">").append("</div>").append("</div>").append("</div></div>");
         }

         builder.append(buildPagination(JVMs.size(), limit, pageNo));
         // Defines the page-level script variables toolTip and an empty charts array after the
         // rows.
         builder.append(" <script> var toolTip = {shared: true, content:\"{legendText}\"};\n var charts = []; </script>\n");
      } catch (Exception e) {
         s_logger.error("Failed to build M3 Apps HTML table: " + ExceptionUtil.getDetails(e));
      }

      return builder.toString();
   }

   /**
    * Turns the problem check into a CSS class: "red" when problems were detected, otherwise an
    * empty string that leaves the link class unchanged.
    */
   public static String isProblemsDetected(StoreMan storeMan, List<String> m3ActionsHistoryFilepaths) {
      return M3ActionsServlet.isProblemsDetected(storeMan, m3ActionsHistoryFilepaths) ? "red" : "";
   }

   public static String isProblemsDetected(List<String> m3ActionsHistoryFilepaths) {
      return M3ActionsServlet.isProblemsDetected(m3ActionsHistoryFilepaths) ? "red" : "";
   }

   public static String isProblemsDetected1(String org) {
      return M3ActionsServlet.isProblemsDetected(org) ? "red" : "";
   }

   /**
    * Renders one JVM row of GC charts: throughput as a spline, pause time as a scatter and
    * creation rate as columns. Chart ids are a prefix plus the trimmed text after the first dash
    * of the JVM, so "host-1234" gives "ThroughPut1234". Each box with an empty series gets the
    * no-data class and no chart container.
    */
   public static String buildTableRow(String JVM, List<String> m3MetricsFilepaths, StoreMan storeMan, M3ReportResponse reportResponse, String dateFormat) {
      StringBuilder builder = new StringBuilder();

      try {
         builder.append("<h6 class=\"heading\">").append("<a class=\"m3-actions hyperlink " + isProblemsDetected(storeMan, m3MetricsFilepaths) + "\" onclick=\"m3Actions('" + JVM + "')\"> " + JVM + "</a>").append("</h6>");
         // The single no-data placeholder is used only when the thread, CPU and memory series are
         // also empty; if just the GC series are empty, three empty GC boxes are still drawn.
         if (isMetricsEmpty(reportResponse) && reportResponse.getGCThroughputJSON().length() == 0 && reportResponse.getGCPauseTimeJSON().length() == 0 && reportResponse.getGCCreationRateJSON().length() == 0) {
            builder.append("<div class=\"box no-data\" data-empty-message=\"No Data Found\"></div>");
         } else {
            builder.append("<div class=\"boxes-container grid grid-12\">").append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12" + (reportResponse.getGCThroughputJSON().length() == 0 ? " no-data" : "") + "\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">GC ThroughPut (%)   <span class=\"info-tooltip\">\n       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n       " + HelpTextM3.GC_THROUGHPUT.getHelpText() + "\n       </span>\n   </span></h3>").append("</header>");
            if (reportResponse.getGCThroughputJSON().length() != 0) {
               builder.append("<div class=\"chart-container chart-container-spline\">").append("<div class=\"chart-wrapper m3AppChart\" id='ThroughPut" + JVM.split("-")[1].trim() + "'></div>").append(buildDynamicJS("ThroughPut" + JVM.split("-")[1].trim(), "spline", reportResponse.getGCThroughputJSON(), dateFormat, "%")).append("</div>");
            }

            builder.append("</div>").append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12" + (reportResponse.getGCPauseTimeJSON().length() == 0 ? " no-data" : "") + "\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">GC Pause Time (ms)   <span class=\"info-tooltip\">\n       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n       " + HelpTextM3.GC_PAUSETIME.getHelpText() + "\n       </span>\n   </span></h3>").append("</header>");
            if (reportResponse.getGCPauseTimeJSON().length() != 0) {
               builder.append("<div class=\"chart-container chart-container-splatter\">").append("<div class=\"chart-wrapper m3AppChart\" id='pt" + JVM.split("-")[1].trim() + "'></div>").append(buildDynamicJS("pt" + JVM.split("-")[1].trim(), "scatter", reportResponse.getGCPauseTimeJSON(), dateFormat, "ms")).append("</div>");
            }

            builder.append("</div>").append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-12 grid-t-12 grid-m-12" + (reportResponse.getGCCreationRateJSON().length() == 0 ? " no-data" : "") + "\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">Object Creation Rate   <span class=\"info-tooltip\">\n       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n       " + HelpTextM3.OBJECT_CREATION_RATE.getHelpText() + "\n       </span>\n   </span></h3>").append("</header>");
            if (reportResponse.getGCCreationRateJSON().length() != 0) {
               // The unit is picked from the first GC metrics entry only
               BytesFormatter.Format preferredFormat = null;
               // If gcMetrics is empty, preferredFormat stays null and the tooltip unit becomes
               // the text "null/sec".
               Iterator<List<String>> iterator = reportResponse.getGcMetrics().values().iterator();
               if (iterator.hasNext()) {
                  List<String> values = iterator.next();
                  preferredFormat = M3MetricsReader.preferredFormat(values);
               }

               builder.append("<div class=\"chart-container chart-container-column\">").append("<div class=\"chart-wrapper m3AppChart\" id='ocr" + JVM.split("-")[1].trim() + "'></div>").append(buildDynamicJS("ocr" + JVM.split("-")[1].trim(), "column", reportResponse.getGCCreationRateJSON(), dateFormat, preferredFormat + "/sec")).append("</div>");
            }

            builder.append("</div></div>");
         }
      } catch (Exception e) {
         s_logger.error("Failed to build M3 table row: " + ExceptionUtil.getDetails(e));
      }

      return builder.toString();
   }

   /**
    * Renders one JVM row of Threads, CPU and Memory charts. For a JVM containing '|', the title
    * replaces the first '|' and the last '-' with " ^ " and rejoins the first three parts, so
    * "app|host-99" becomes "app  ^  host  ^  99", with doubled spaces because the parts keep their
    * own spaces. That rewrite sits outside the try, so a '|' name with no later '-' throws to the
    * caller.
    */
   public static String buildTableRow1(String JVM, List<String> m3MetricsFilepaths, StoreMan storeMan, M3ReportResponse reportResponse, String dateFormat) {
      String title = JVM;
      if (title.contains("|")) {
         title = title.replaceFirst("\\|", " ^ ");
         title = title.replaceAll("-(?=[^-]*$)", " ^ ");
         String[] parts = title.split("\\^");
         title = parts[0] + " ^ " + parts[1] + " ^ " + parts[2];
      }

      StringBuilder builder = new StringBuilder();
      // Keeps the action paths only if one mentions this JVM's pid, so the red problem marker on
      // the title reflects this JVM alone.
      m3MetricsFilepaths = isAValidAction(m3MetricsFilepaths, JVM);

      try {
         builder.append("<h6 class=\"heading\">").append("<a class=\"m3-actions hyperlink " + isProblemsDetected(m3MetricsFilepaths) + "\" onclick=\"m3Actions('" + JVM + "')\"> " + title + "</a>").append("</h6>");
         if (isMetricsEmpty(reportResponse)) {
            builder.append("<div class=\"box no-data\" data-empty-message=\"No Data Found\"></div>");
         } else {
            builder.append("<div class=\"boxes-container grid grid-12\">").append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12" + (reportResponse.getTDJSON().length() == 0 ? " no-data" : "") + "\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">Threads   <span class=\"info-tooltip\">\n       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n       " + HelpTextM3.THREADS.getHelpText() + "\n       </span>\n   </span></h3>").append("</header>");
            if (reportResponse.getTDJSON().length() != 0) {
               // For a '|' JVM the id suffix is the part after the first '|' with dots and dashes
               // removed ("host-99" becomes "host99"); otherwise it is the trimmed text after the
               // first dash. This also keeps the script variable "chart"+id free of those
               // characters, and the "td" prefix selects the colour palette in buildDynamicJS1.
               builder.append("<div class=\"chart-container chart-container-splatter\">").append("<div class=\"chart-wrapper m3AppChart\" id='td" + (JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()) + "'></div>").append(buildDynamicJS1("td" + (JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()), "scatter", reportResponse.getTDJSON(), dateFormat, "ms")).append("</div>");
            }

            builder.append("</div>").append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12" + (reportResponse.getCPUJSON().length() == 0 ? " no-data" : "") + "\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">CPU (%)   <span class=\"info-tooltip\">\n       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n       " + HelpTextM3.CPU.getHelpText() + "\n       </span>\n   </span></h3>").append("</header>");
            if (reportResponse.getCPUJSON().length() != 0) {
               builder.append("<div class=\"chart-container chart-container-splatter\">").append("<div class=\"chart-wrapper m3AppChart\" id='cpu" + (JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()) + "'></div>").append(buildDynamicJS1("cpu" + (JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()), "spline", reportResponse.getCPUJSON(), dateFormat, "%")).append("</div>");
            }

            // The heading id always uses the text after the first dash, even for '|' JVMs, so
            // "app|host-99" gives "memHeading99" while the chart id ends in "host99".
            builder.append("</div>").append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12" + (reportResponse.getMemoryJSON().length() == 0 ? " no-data" : "") + "\" data-empty-message=\"No Data Found\">").append("<header class=\"box-header\">").append("<h3 id='memHeading" + JVM.split("-")[1].trim() + "' class=\"box-heading\">Memory(%)   <span class=\"info-tooltip\">\n       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n       " + HelpTextM3.MEMORY.getHelpText() + "\n       </span>\n   </span></h3>").append("</header>");
            if (reportResponse.getMemoryJSON().length() != 0) {
               builder.append("<div class=\"chart-container chart-container-splatter\">").append("<div class=\"chart-wrapper m3AppChart\" id='mem" + (JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()) + "'></div>").append(buildDynamicJS1("mem" + (JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()), "spline", reportResponse.getMemoryJSON(), dateFormat, "%")).append("</div>");
            }

            builder.append("</div></div>");
         }
      } catch (Exception e) {
         // Errors here go to standard error rather than the logger, and whatever HTML was built
         // before the failure is returned.
         e.printStackTrace();
      }

      return builder.toString();
   }

   /**
    * True only when the thread, CPU and memory series are all empty; the GC series are not
    * consulted.
    */
   public static boolean isMetricsEmpty(M3ReportResponse reportResponse) {
      return reportResponse.getTDJSON().length() == 0 && reportResponse.getCPUJSON().length() == 0 && reportResponse.getMemoryJSON().length() == 0;
   }

   /**
    * links is the zero-based index of the last page, ceil(total/limit) - 1; for 25 JVMs at 10 per
    * page it is 2, giving pages 1 to 3. Nothing is emitted when everything fits on one page. With
    * more than eleven pages a window of ten links is shown.
    */
   public static StringBuilder buildPagination(int totalJVMCount, int limit, int pageNo) {
      StringBuilder builder = new StringBuilder();
      if (totalJVMCount > limit) {
         int links = totalJVMCount > 0 ? (int)Math.ceil((double)totalJVMCount / limit) - 1 : 0;
         int linkStart = 0;
         int linkEnd = 0;
         if (links <= 10) {
            linkStart = 0;
            linkEnd = links;
         } else if (pageNo <= 5) {
            linkStart = 0;
            linkEnd = 9;
            if (linkEnd > links) {
               linkEnd = links;
            }
         } else if (pageNo > 5 && pageNo < links - 4) {
            linkStart = pageNo - 5;
            linkEnd = pageNo + 4;
         } else if (pageNo >= links - 4) {
            linkStart = links - 9;
            linkEnd = links;
         }

         // Previous is disabled on page 1; otherwise it calls loadPrevPage.
         builder.append("<div class=\"content-pagination\">").append("<div class=\"pagination\">").append("<ul>").append("<li" + (pageNo == 1 ? " class=\"disabled\"" : " onclick=\"loadPrevPage()\"") + ">").append("<span class=\"page-link prev" + (pageNo == 1 ? " current" : "") + "\">0</span>").append("</li>");

         for(int counter = linkStart; counter <= linkEnd; ++counter) {
            builder.append("<li" + (counter == pageNo - 1 ? " class=\"active\"" : "") + " onclick=\"loadTable(" + (counter + 1) + ")\">").append("<span class=\"page-link" + (counter == pageNo - 1 ? " current" : "") + "\">").append(counter + 1).append("</span>").append("</li>");
         }

         // The last page number is links+1, so Next is disabled only there.
         builder.append("<li" + (pageNo > links ? " class =\"disabled\"" : " onclick=\"loadNextPage()\"") + ">").append("<span class=\"page-link next" + (pageNo > links ? " current" : "") + "\">0</span>").append("</li>").append("</ul>").append("</div></div>");
      }

      return builder;
   }

   /**
    * Returns the time minutes before now in the server's default zone, either "yyyy-MM-dd
    * HH:mm:ss" for a date picker or the dash form "yyyy-MM-ddTHH-mm-ss". Multiplying by 60000L
    * makes the product a long, so large minute counts do not overflow int.
    */
   public static String getTimeStamp(int minutes, Boolean isDatePicker) {
      SimpleDateFormat formatter = new SimpleDateFormat(isDatePicker ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd'T'HH-mm-ss");
      Date date = new Date(new Date().getTime() - minutes * 60000L);
      return formatter.format(date);
   }

   /**
    * Same as getTimeStamp but in a zone whose id arrives Base64 encoded. A blank id, or decoding
    * that throws, falls back to the default zone; a decoded but unknown id is turned into GMT by
    * TimeZone.getTimeZone rather than falling back.
    */
   public static String getTimeStampByTimeZone(int minutes, String timeZoneId, Boolean isDatePicker) {
      if (!StringUtil.isValid(timeZoneId)) {
         return getTimeStamp(minutes, isDatePicker);
      } else {
         try {
            // The time zone id arrives Base64 encoded
            TimeZone timeZone = TimeZone.getTimeZone(CodecUtil.base64Decode(timeZoneId));
            Date date = new Date(new Date().getTime() - minutes * 60000L);
            SimpleDateFormat dateFormat = new SimpleDateFormat(isDatePicker ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd'T'HH-mm-ss");
            dateFormat.setTimeZone(timeZone);
            return dateFormat.format(date);
         } catch (Exception e) {
            return getTimeStamp(minutes, isDatePicker);
         }
      }
   }

   /**
    * Chooses the chart date format from a span in hours: "0" gives HH:mm:ss, "12" HH:mm, "48" the
    * day form, "168" MMM D HH:mm, and 720 or more MMM D. Null or non-numeric input is logged and
    * gives MMM D.
    */
   public static String getDateFormat(String noOfHrs) {
      try {
         Integer noOfHrsInt = Integer.valueOf(noOfHrs);
         if (noOfHrsInt < 1) {
            return HH_mm_ss;
         } else if (noOfHrsInt < 24) {
            return HH_mm;
         } else if (noOfHrsInt < 72) {
            return DAY_D_HH_mm;
         } else {
            return noOfHrsInt >= 720 ? MMM_D : MMM_D_HH_mm;
         }
      } catch (Exception e) {
         s_logger.error("Failed to getDateFormat: " + ExceptionUtil.getDetails(e));
         return MMM_D;
      }
   }

   /**
    * Inserts the app name into a search value: "host-42" with app "shop" becomes "host-shop-42",
    * only the first two dash parts are used, and "host-" becomes "host-shop-". Without a dash a
    * valid IPv4 address gets "-"+appName appended and anything else is returned unchanged.
    */
   public static String buildFilterText(String appName, String searchValue) {
      StringBuilder filterValue = new StringBuilder();
      if (searchValue.contains("-")) {
         String[] ipAndPID = searchValue.split("-");
         return filterValue.append(ipAndPID[0]).append("-").append(appName).append("-").append(ipAndPID.length > 1 ? ipAndPID[1] : "").toString();
      } else {
         return isValidIPv4(searchValue) ? filterValue.append(searchValue).append("-").append(appName).toString() : searchValue;
      }
   }

   public static boolean isValidIPv4(String ipAddress) {
      // Requires exactly four dot-separated octets in 0 to 255; leading zeros are accepted, since
      // an octet may be up to three digits starting with 0 or 1.
      String ipv4Pattern = "^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$";
      return Pattern.matches(ipv4Pattern, ipAddress);
   }

   // Returns the actions only if one of them mentions the PID, otherwise an empty list
   public static List<String> isAValidAction(List<String> actions, String pid) {
      // The pid is the part after the first '|' when present, then the text after the first dash;
      // with no dash, indexOf gives -1 and the whole string is used. "app|host-99" yields "99",
      // and matching is by substring, so an action containing "199" also matches. The input list
      // itself is returned, not a copy.
      List<String> list = new ArrayList<>();
      if (pid.contains("|")) {
         pid = pid.split("\\|")[1];
      }

      String pid1 = pid.substring(pid.indexOf("-") + 1);
      return actions.stream().anyMatch((s) -> s.contains(pid1)) ? actions : list;
   }
}
