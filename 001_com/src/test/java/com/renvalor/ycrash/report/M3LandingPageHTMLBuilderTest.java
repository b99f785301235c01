/*
 * Exercises the string and HTML helpers of M3LandingPageHTMLBuilder on plain inputs. Covered are
 * app divs and chart widgets, a paged metrics table and its pagination, one table row per JVM,
 * averaging of metric lines, and the date pattern chosen for a range. Filter texts and time stamps
 * shifted by zone are checked too, with no database or files.
 */
package com.renvalor.ycrash.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.CodecUtil;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class M3LandingPageHTMLBuilderTest {

    @Test
    void appDivsAndWidgets() {
        // An empty map and a null list both yield the "No metrics found" placeholder.
        assertTrue(M3LandingPageHTMLBuilder.buildM3AppHTMLDivs(Map.of()).contains("No metrics found"));
        assertTrue(M3LandingPageHTMLBuilder.buildM3AppHTMLWidgets(null).contains("No metrics found"));
        Map<String, List<String>> apps = new LinkedHashMap<>();
        apps.put("shop", List.of("m3/shop/a"));
        apps.put("pay", List.of());
        String divs = M3LandingPageHTMLBuilder.buildM3AppHTMLDivs(apps);
        // Only "pay" has no paths, so the 30-minute notice appears exactly once.
        assertEquals(1, divs.split("No Metrics Found in Last 30 Minutes", -1).length - 1);
        assertTrue(divs.contains("openM3AppPage('pay')") && divs.endsWith("</div></div>"));
        String widgets = M3LandingPageHTMLBuilder.buildM3AppHTMLWidgets(List.of("shop", "pay"));
        // The second app gets index 1, so its memory chart is chartMem1 drawn in div "pay" and its
        // CPU chart is chartCPU1 in div "pay1".
        assertTrue(widgets.contains("var chartMem1 = new CanvasJS.Chart(\"pay\"") && widgets.contains("var chartCPU1 = new CanvasJS.Chart(\"pay1\""));
    }

    @Test
    void metricsTablePages() {
        List<String> jvms = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            jvms.add("10.0.0." + i + "-shop-" + i);
        }
        // 25 JVMs at 10 per page put entries 20 to 24 on page 3, entry 19 back on page 2, and
        // loadTable(3) as the last page link, with a disabled item expected.
        String table = M3LandingPageHTMLBuilder.buildAppMetricsTable(jvms, 3, 10);
        assertTrue(table.contains("id='20_shop'") && table.contains("id='24_shop'") && !table.contains("id='19_shop'"));
        assertTrue(table.contains("loadTable(3)") && !table.contains("loadTable(4)") && table.contains("class =\"disabled\""));
        // 20 items at 10 per page make 2 pages, so the links stop at loadTable(2).
        String pages = M3LandingPageHTMLBuilder.buildPagination(20, 10, 1).toString();
        assertTrue(pages.contains("loadTable(2)") && !pages.contains("loadTable(3)"), pages);
    }

    @Test
    void tableRowOfAJVMWithHost() {
        M3ReportResponse data = new M3ReportResponse("", "", "", Map.of(), "{\"y\":1}", "", "");
        // The host and the JVM key are split into parts joined by " ^ ", and the cell id is the
        // key without dots and dashes; the action naming shop-123 matches this JVM, so the row is
        // red.
        String row = M3LandingPageHTMLBuilder.buildTableRow1("host|10.0.0.1-shop-123", List.of("shop-123 restart"), null, data, "HH:mm");
        assertTrue(row.contains("red\" onclick") && row.contains("host  ^  10.0.0.1-shop  ^  123") && row.contains("id='td10001shop123'"), row);
        // An action for shop-9 does not match pid 123, so no red, and the CPU column label
        // appears.
        row = M3LandingPageHTMLBuilder.buildTableRow1("host|10.0.0.1-shop-123", List.of("shop-9 restart"), null, data, "HH:mm");
        assertTrue(!row.contains("red") && row.contains("CPU (%)"), row);
    }

    @Test
    void averagesDropZeroTotals() {
        // t1 is dropped because its MEM total is zero; at t2 MEM gives (10+20)/2=15, and TP gives
        // 1.0, so the line without TP does not lower the average.
        List<List<String>> metrics = List.of(List.of("LINUX", "t1=MEM:0;CPU:5", "t2=TP:1;MEM:10"), List.of("t2=MEM:20"));
        assertEquals(List.of("t2=15.0"), M3LandingPageHTMLBuilder.avgThroughPutApp(metrics, true));
        assertEquals(List.of("t2=1.0"), M3LandingPageHTMLBuilder.avgThroughPutApp(metrics, false));
    }

    @Test
    void dateFormatsAndFilterTexts() {
        // Each pair is a range value and the pattern expected for it; a non-numeric value such as
        // "x" falls back to the widest pattern.
        String[][] formats = {{"0", "HH:mm:ss"}, {"5", "HH:mm"}, {"48", "day D' HH:mm"}, {"100", "MMM D HH:mm"}, {"720", "MMM D"}, {"x", "MMM D"}};
        for (String[] format : formats) {
            assertEquals(format[1], M3LandingPageHTMLBuilder.getDateFormat(format[0]));
        }
        // The app name goes before the pid when the text ends in one, after a bare address, and
        // text such as "shop" with app "pay" comes back unchanged.
        assertEquals("10.0.0.1-shop-123", M3LandingPageHTMLBuilder.buildFilterText("shop", "10.0.0.1-123"));
        assertEquals("10.0.0.1-shop", M3LandingPageHTMLBuilder.buildFilterText("shop", "10.0.0.1"));
        assertEquals("shop", M3LandingPageHTMLBuilder.buildFilterText("pay", "shop"));
    }

    @Test
    void timeStampsByTimeZone() {
        DateTimeFormatter picker = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 43200 minutes is 30 days, and the zone is passed encoded; the result must be within 5
        // seconds of now in Tokyo minus 30 days, in the date picker pattern.
        String monthAgo = M3LandingPageHTMLBuilder.getTimeStampByTimeZone(43200, CodecUtil.base64Encode("Asia/Tokyo"), true);
        Duration off = Duration.between(LocalDateTime.parse(monthAgo, picker), LocalDateTime.now(ZoneId.of("Asia/Tokyo")).minusDays(30));
        assertTrue(off.abs().getSeconds() < 5, monthAgo);
        // With an undecodable zone and the flag false, the result is expected to be now in the
        // JVM's default zone, in the dashed pattern.
        String invalid = M3LandingPageHTMLBuilder.getTimeStampByTimeZone(0, "not base64!", false);
        off = Duration.between(LocalDateTime.parse(invalid, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss")), LocalDateTime.now());
        assertTrue(off.abs().getSeconds() < 5, invalid);
    }
}
