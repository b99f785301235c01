/*
 * Gathers an org's JVM micro-metrics and turns averages into chart data points. One path queries
 * the H2 table top_metrics by org, app and UTC time range and rebuilds each row as a text entry.
 * The other lists and reads the per-JVM files stored under the org's m3 folder and keeps the lines
 * that fall in a time window. "time=value" averages become JSON points, and sizes share one unit
 * chosen from the largest value. Query failures are logged and return what was collected so far,
 * never an exception.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.entity.Org;
import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.m3.TopMetrics;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the micro-metrics (M3) of an org's JVMs and turns their averages into chart data points.
 * <p>
 * H2: the rows of top_metrics (time_stamp in UTC). An entry of a JVM reads
 * "time,OS_TYPE,time=MEM:memory;CPU:cpu", time as yyyy-MM-dd'T'HH-mm-ss in the timezone asked for.
 * <p>
 * Storage: a metrics file per JVM at m3/&lt;yyyy-MM-dd&gt;/&lt;app&gt;/&lt;JVM&gt; in the org's
 * folder. Its first line is the OS type, then "timezoneID:&lt;zone&gt;", then lines
 * "time=TP:throughput;MEM:memory;CPU:cpu", time in that zone.
 * <p>
 * A data point is {"label": "yyyy-MM-dd HH:mm:ss", "y": value, "legendText": unit}. CPU, memory
 * and throughput are percentages, except the memory of a WINDOWS JVM and sizes, which are in KB
 * and shown in the preferred unit.
 */
public class M3MetricsReader {
    private static final Logger s_logger = LogManager.getLogger(M3MetricsReader.class);

    public static final String M3_FOLDER = "m3";
    /**
     * Times are written and parsed with hyphens in the time of day, e.g. "…T10-15-00", while the
     * H2 column holds a LocalDateTime rather than text.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");

    /**
     * Ordering by id and then by time keeps each JVM's entries in time order, and the JVMs in id
     * order.
     */
    private static final String TOP_METRICS_SQL = "SELECT id, time_stamp, os_type, cpu, memory FROM top_metrics"
            + " WHERE org = ? AND app = ? AND time_stamp BETWEEN ? AND ? ORDER BY id, time_stamp";
    private static final String UNIQUE_APPS_SQL = "SELECT DISTINCT app FROM top_metrics"
            + " WHERE org = ? AND time_stamp BETWEEN ? AND ? ORDER BY app";
    /**
     * The range is half-open: the caller passes the start of the day after endDate as the upper
     * bound, so the whole last day is included.
     */
    private static final String TOP_METRICS_BY_DAYS_SQL = "SELECT * FROM top_metrics"
            + " WHERE org = ? AND time_stamp >= ? AND time_stamp < ? ORDER BY app, id, time_stamp";

    /**
     * One map per JVM of its entries between start and end (UTC, yyyy-MM-dd'T'HH-mm-ss).
     */
    public static List<Map<String, List<String>>> buildTopMetrics(String org, String app, String startDate, String endDate, String timezone) {
        // Both bounds must be in TIME's hyphenated form; a mismatch throws DateTimeParseException
        // here, outside the catch in readTopMetrics.
        return readTopMetrics(org, app, LocalDateTime.parse(startDate, TIME), LocalDateTime.parse(endDate, TIME), timezone);
    }

    /**
     * One map per JVM of its entries of the 30 minutes up to the timestamp (UTC,
     * yyyy-MM-dd'T'HH-mm-ss).
     */
    public static List<Map<String, List<String>>> buildTopMetricsByTimezone(String org, String app, String timestamp, String timezone) {
        LocalDateTime end = LocalDateTime.parse(timestamp, TIME);
        // Example: "…T12-00-00" queries 11:30:00 to 12:00:00 UTC, and BETWEEN includes both ends.
        return readTopMetrics(org, app, end.minusMinutes(30L), end, timezone);
    }

    /**
     * Groups rows by JVM id in query order and converts each UTC time to the requested zone. The
     * caller gets one immutable single-key map per JVM.
     */
    private static List<Map<String, List<String>>> readTopMetrics(String org, String app, LocalDateTime start, LocalDateTime end, String timezone) {
        Map<String, List<String>> entriesByJVM = new LinkedHashMap<>();
        try (Connection cxn = H2DBCreatorCore.getInstance().getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(TOP_METRICS_SQL)) {
                statement.setString(1, org);
                statement.setString(2, app);
                statement.setObject(3, start);
                statement.setObject(4, end);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // Example: 10:00:00 UTC with timezone "Asia/Kolkata" becomes "…T15-30-00".
                        // An unknown zone ID throws, which ends the read with the rows gathered so
                        // far.
                        String time = resultSet.getObject("time_stamp", LocalDateTime.class).atOffset(ZoneOffset.UTC)
                                .atZoneSameInstant(ZoneId.of(timezone)).format(TIME);
                        // The time appears twice, as a leading "time," field and in the "time="
                        // part. A null memory or cpu is written as the text "null".
                        entriesByJVM.computeIfAbsent(resultSet.getString("id"), id -> new ArrayList<>())
                                .add(time + "," + resultSet.getString("os_type") + "," + time + "=MEM:"
                                        + resultSet.getObject("memory") + ";CPU:" + resultSet.getObject("cpu"));
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to read top_metrics of " + org + " " + app + ": " + ExceptionUtil.getDetails(e));
        }
        List<Map<String, List<String>>> topMetrics = new ArrayList<>();
        entriesByJVM.forEach((id, entries) -> topMetrics.add(Map.of(id, entries)));
        return topMetrics;
    }

    /**
     * The OS type of a JVM's entries; null when there are none.
     */
    public static OSType getOSTypeNew(List<String> entries) {
        // Takes the second comma field of the first entry, which is the OS type in readTopMetrics'
        // format. An unknown name makes valueOf throw IllegalArgumentException.
        return entries.isEmpty() ? null : OSType.valueOf(entries.get(0).split(",")[1]);
    }

    /**
     * The applications with rows between start and end (UTC, yyyy-MM-dd'T'HH:mm:ss).
     */
    public static List<String> getUniqueAppsWithin72Hours(String org, String startTime, String endTime) {
        // The window is whatever startTime and endTime are, and nothing here fixes it at 72 hours.
        // The times use colons, unlike TIME, and a malformed one is caught and logged, giving an
        // empty list.
        List<String> apps = new ArrayList<>();
        try (Connection cxn = H2DBCreatorCore.getInstance().getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(UNIQUE_APPS_SQL)) {
                statement.setString(1, org);
                statement.setObject(2, LocalDateTime.parse(startTime));
                statement.setObject(3, LocalDateTime.parse(endTime));
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        apps.add(resultSet.getString("app"));
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to read the apps of " + org + ": " + ExceptionUtil.getDetails(e));
        }
        return apps;
    }

    /**
     * Each application to its top_metrics rows of the days from startDate to endDate (yyyy-MM-dd,
     * UTC).
     */
    public static Map<String, List<TopMetrics>> getThroughPutByAppNew(Org org, String startDate, String endDate) {
        Map<String, List<TopMetrics>> rowsByApp = new LinkedHashMap<>();
        try (Connection cxn = H2DBCreatorCore.getInstance().getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(TOP_METRICS_BY_DAYS_SQL)) {
                statement.setString(1, org.getOrgName());
                // Example: with startDate equal to endDate d, the range covers d 00:00:00 up to,
                // but not including, the next day's 00:00:00.
                statement.setObject(2, LocalDate.parse(startDate).atStartOfDay());
                statement.setObject(3, LocalDate.parse(endDate).plusDays(1L).atStartOfDay());
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // cpu and memory are read as Double, so a SQL NULL stays null instead of
                        // becoming 0.0.
                        rowsByApp.computeIfAbsent(resultSet.getString("app"), app -> new ArrayList<>())
                                .add(new TopMetrics(resultSet.getString("id"), resultSet.getString("host"),
                                        resultSet.getInt("process_id"), resultSet.getString("app"),
                                        resultSet.getTimestamp("time_stamp"), resultSet.getString("timezone_id"),
                                        resultSet.getString("os_type"), resultSet.getObject("cpu", Double.class),
                                        resultSet.getObject("memory", Double.class)));
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to read top_metrics of " + org.getOrgName() + ": " + ExceptionUtil.getDetails(e));
        }
        return rowsByApp;
    }

    /**
     * Each application to the paths of its stored metrics files of the days from startDate to
     * endDate (yyyy-MM-dd).
     */
    public static Map<String, List<String>> getThroughPutByApp(Org org, String startDate, String endDate) {
        StoreMan storeMan = new StoreMan(org);
        Map<String, List<String>> pathsByApp = new TreeMap<>();
        // Walks each day from startDate to endDate, both included. An endDate before startDate
        // gives an empty map.
        for (LocalDate day = LocalDate.parse(startDate); !day.isAfter(LocalDate.parse(endDate)); day = day.plusDays(1L)) {
            String dayFolder = M3_FOLDER + "/" + day;
            File[] appFolders = storeMan.getFile(dayFolder).listFiles(File::isDirectory);
            // listFiles returns null when the day folder is missing, so days without metrics are
            // skipped.
            if (appFolders == null) {
                continue;
            }
            for (File appFolder : appFolders) {
                List<String> paths = pathsByApp.computeIfAbsent(appFolder.getName(), app -> new ArrayList<>());
                String[] jvms = appFolder.list();
                // Sorting puts each day's JVM paths in name order, since list() promises no order.
                // Days stay in date order because the loop runs forward.
                Arrays.sort(jvms);
                for (String jvm : jvms) {
                    // Example path: "m3/<day>/shop/<JVM>". It is relative to the org folder, so
                    // StoreMan.readLines can take it.
                    paths.add(dayFolder + "/" + appFolder.getName() + "/" + jvm);
                }
            }
        }
        return pathsByApp;
    }

    /**
     * One map per readable file: its path to its lines.
     */
    public static List<Map<String, List<String>>> buildMetrics(StoreMan storeMan, List<String> paths) {
        List<Map<String, List<String>>> metrics = new ArrayList<>();
        for (String path : paths) {
            List<String> lines = storeMan.readLines(path);
            // Unreadable files are left out instead of stopping the build, so the list may be
            // shorter than paths.
            if (lines != null) {
                metrics.add(Map.of(path, lines));
            }
        }
        return metrics;
    }

    /**
     * The metrics lines whose time lies in [start, end] (times compared as text), after the OS
     * type line when the metrics begin with one; empty when no line lies in the window.
     */
    public static List<String> filterMetrics(Map<String, List<String>> metrics, String start, String end) {
        List<String> filtered = new ArrayList<>();
        for (List<String> lines : metrics.values()) {
            for (String line : lines) {
                // Example: "…T10-15-00=TP:98;MEM:40;CPU:12" gives the time "…T10-15-00". Comparing
                // such times as text orders them correctly, because the fixed-width format puts
                // the larger units first.
                String time = line.split("=")[0];
                // Lines without '=', such as the OS type and timezoneID header lines, are never
                // kept here.
                if (line.contains("=") && time.compareTo(start) >= 0 && time.compareTo(end) <= 0) {
                    filtered.add(line);
                }
            }
            // The first line goes to the front only when the list is not empty, so an empty window
            // gives an empty list rather than a lone header.
            if (!filtered.isEmpty() && !lines.get(0).contains("=")) {
                filtered.add(0, lines.get(0));
            }
        }
        return filtered;
    }

    public static String buildJSON(List<String> averages, Boolean isBytes) {
        return buildJSON(averages, isBytes, null);
    }

    /**
     * The data points, comma separated, of "time=value" averages.
     */
    public static String buildJSON(List<String> averages, Boolean isBytes, OSType osType) {
        // WINDOWS memory is in KB like sizes, so it is scaled as bytes even when isBytes is false.
        // join(",") gives the points without brackets around them.
        return dataPoints(averages, isBytes || osType == OSType.WINDOWS).join(",");
    }

    /**
     * The memory (landing page) or throughput data points of "time=value" averages.
     */
    public static JSONArray buildJSONArray(List<String> averages, String osType) {
        // osType is compared by enum name, so "WINDOWS" selects KB scaling, and anything else,
        // null included, plots percentages.
        return dataPoints(averages, OSType.WINDOWS.name().equals(osType));
    }

    public static JSONArray buildCPUJSONArray(List<String> averages, String osType) {
        // CPU is always a percentage, so osType makes no difference here.
        return dataPoints(averages, false);
    }

    private static JSONArray dataPoints(List<String> averages, boolean isBytes) {
        // One unit is chosen for the whole series, so every point of a chart carries the same
        // legend text.
        BytesFormatter.Format format = isBytes ? preferredFormat(averages) : null;
        JSONArray points = new JSONArray();
        for (String average : averages) {
            // Example: "dT10-15-00=512" gives the label "d 10:15:00", with the hyphens of the time
            // turned into colons.
            String[] timeAndValue = average.split("=");
            String[] dateAndTime = timeAndValue[0].split("T");
            double value = Double.parseDouble(timeAndValue[1]);
            JSONObject point = new JSONObject();
            point.put("label", dateAndTime[0] + " " + dateAndTime[1].replace("-", ":"));
            // The value is in KB. Multiplying by KB's byte size and dividing by the chosen unit's
            // byte size converts it, so when the unit is KB itself, y equals the value.
            point.put("y", format == null ? value : value * BytesFormatter.Format.KB.getBytes() / format.getBytes());
            point.put("legendText", format == null ? "%" : format.name());
            points.put(point);
        }
        return points;
    }

    /**
     * The largest unit in which the largest of the "time=KB" values is at least 1.
     */
    public static BytesFormatter.Format preferredFormat(List<String> values) {
        double maxBytes = 0.0;
        for (String value : values) {
            // The size is the text after the last '=', and entries whose size is "null" are
            // skipped.
            String size = value.substring(value.lastIndexOf('=') + 1);
            if (!size.equals("null")) {
                maxBytes = Math.max(maxBytes, Double.parseDouble(size) * BytesFormatter.Format.KB.getBytes());
            }
        }
        BytesFormatter.Format preferred = BytesFormatter.Format.b;
        // Keeps the last format, in declaration order, whose byte size maxBytes reaches. When none
        // is reached, as for an empty list or only "null" values, it stays b.
        for (BytesFormatter.Format format : BytesFormatter.Format.values()) {
            if (maxBytes >= format.getBytes()) {
                preferred = format;
            }
        }
        return preferred;
    }
}
