/*
 * Writes M3 metric files for org acme under uploadDir, in a folder for today's date and the app,
 * then checks what M3LandingPageHTMLBuilder reads back. It must list the app, average memory over
 * the last 30 minutes, and read the zone from the file header. It must also work out throughput
 * for a window, mark a JVM row that has an action file, and keep points from before midnight when
 * the window crosses it.
 */
package com.renvalor.ycrash.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.Org;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.storage.StoreMan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class M3LandingPageStorageTest {
    // A zone where the last 30 minutes do not cross midnight
    static final String ZONE = LocalDateTime.now(ZoneOffset.UTC).getHour() < 12 ? "Asia/Tokyo" : "America/New_York";
    static final Org ORG = new Org(1, "acme", false);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");
    @TempDir
    static Path uploadDir;
    static String t1;

    @BeforeAll
    static void storeMetrics() throws Exception {
        System.setProperty("uploadDir", uploadDir.toString());
        // Metric times are written in ZONE local time; the two-hour-old line lies outside the
        // 30-minute window.
        LocalDateTime now = LocalDateTime.now(ZoneId.of(ZONE));
        t1 = now.minusMinutes(10).format(TIME);
        String t2 = now.minusMinutes(5).format(TIME);
        String old = now.minusHours(2).format(TIME);
        // The date folder is the part of BundleUploadServlet.getTimeStamp() before "T".
        Path appDir = Files.createDirectories(uploadDir.resolve("acme/m3/" + BundleUploadServlet.getTimeStamp().split("T")[0] + "/shop"));
        // Each file starts with the OS line, then timezoneID, then one time=metrics line per
        // sample.
        String head = "LINUX\ntimezoneID:" + ZONE + "\n";
        // Memory at t1 is (20+60)/2=40 and at t2 only JVM 1 reports, giving 50; the old line is
        // ignored.
        Files.writeString(appDir.resolve("10.0.0.1-shop-1"), head + old + "=TP:10;MEM:99;CPU:1\n" + t1 + "=TP:90;MEM:20;CPU:10\n" + t2 + "=TP:85;MEM:50;CPU:30\n");
        Files.writeString(appDir.resolve("10.0.0.2-shop-2"), head + t1 + "=TP:70;MEM:60;CPU:50\n");
        Files.createDirectories(uploadDir.resolve("acme/actions"));
        // An action file named after JVM 1 is what makes its row red in the table test.
        Files.writeString(uploadDir.resolve("acme/actions/10.0.0.1-shop-1"), "restart\n");
    }

    @Test
    void lastThirtyMinutesOfMemoryAveraged() {
        Map<String, List<String>> paths = M3LandingPageHTMLBuilder.getFilePathByApps(ORG);
        assertEquals(List.of("shop"), List.copyOf(paths.keySet()));
        List<String> timezoneID = new ArrayList<>();
        // The timezoneID list is an output parameter that the builder fills from the file header.
        JSONArray points = M3LandingPageHTMLBuilder.buildAppsJSON(ORG, new JSONArray(paths.get("shop")).toString(), timezoneID, true);
        assertEquals(ZONE, timezoneID.get(0));
        assertEquals(2, points.length());
        assertEquals(40.0, points.getJSONObject(0).getDouble("y"));
        assertEquals(50.0, points.getJSONObject(1).getDouble("y"));
    }

    @Test
    void windowJustAfterMidnightReachesIntoTheDayBefore() throws Exception {
        // a zone where it is now ten past midnight
        int offset = Math.floorMod(10 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60 + 720, 1440) - 720;
        // Gives ids such as GMT+1010 or GMT-0350, hours and minutes two digits each.
        String zone = String.format("GMT%s%02d%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.ofTotalSeconds(offset * 60));
        Org night = new Org(2, "night", false);
        Path appDir = Files.createDirectories(uploadDir.resolve("night/m3/" + BundleUploadServlet.getTimeStamp().split("T")[0] + "/shop"));
        // The first sample falls at 23:50 the day before and the second at 00:05, so both lie in
        // the 30-minute window only if it reaches back across midnight.
        Files.writeString(appDir.resolve("10.0.0.3-shop-3"), "LINUX\ntimezoneID:" + zone + "\n" + now.minusMinutes(20).format(TIME)
                + "=TP:90;MEM:20;CPU:10\n" + now.minusMinutes(5).format(TIME) + "=TP:90;MEM:30;CPU:10\n");
        String paths = new JSONArray(M3LandingPageHTMLBuilder.getFilePathByApps(night).get("shop")).toString();
        assertEquals(2, M3LandingPageHTMLBuilder.buildAppsJSON(night, paths, new ArrayList<>(), true).length());
    }

    @Test
    void throughputOfTheWindow() {
        List<String> paths = M3LandingPageHTMLBuilder.getFilePathByApps(ORG).get("shop");
        // A window from t1 to t1 holds one point, the throughput average (90+70)/2=80.
        JSONArray points = new JSONArray("[" + M3LandingPageHTMLBuilder.buildTPJSON(ORG, paths, t1, t1, false) + "]");
        assertEquals(1, points.length());
        assertEquals(80.0, points.getJSONObject(0).getDouble("y"));
    }

    @Test
    void tableRowWithAndWithoutData() {
        StoreMan storeMan = new StoreMan(ORG);
        M3ReportResponse data = new M3ReportResponse("{\"y\":99}", "{\"y\":5}", "{\"y\":2}", Map.of("jvm", List.of("t=2048")), "{\"y\":1}", "{\"y\":1}", "{\"y\":1}");
        // JVM 1 has an action file, so its row gets the red actions link, a throughput div named
        // by app, and a MB/sec label.
        String row = M3LandingPageHTMLBuilder.buildTableRow("10.0.0.1-shop-1", List.of("actions/10.0.0.1-shop-1"), storeMan, data, "HH:mm");
        assertTrue(row.contains("m3-actions hyperlink red") && row.contains("id='ThroughPutshop'") && row.contains("{y} MB/sec"), row);
        M3ReportResponse none = new M3ReportResponse("", "", "", Map.of(), "", "", "");
        // With empty data and no action file for JVM 2, the row shows the no-data box and no red
        // marker.
        row = M3LandingPageHTMLBuilder.buildTableRow("10.0.0.2-shop-2", List.of("actions/10.0.0.2-shop-2"), storeMan, none, "HH:mm");
        assertTrue(row.contains("box no-data") && !row.contains("red"), row);
    }
}
