package com.renvalor.ycrash.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.entity.Org;
import com.renvalor.framework.db.H2DBCreatorCore;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Seeds top_metrics and m3_action in the enterprise H2 database once for all tests, then checks
 * the queries in M3LandingPageHTMLBuilder. Covered are apps active within 72 hours, memory and CPU
 * averaged over the JVMs of an app per timestamp, labels converted to the requested zone, and a
 * problem flag raised only for actions not discarded. Rows are stored in UTC, with t2 five minutes
 * ago and t1 five minutes before that.
 */
class M3LandingPageH2Test {
    /**
     * The builder methods take timestamps as strings in this pattern, with dashes in the time
     * part.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");
    static final String ZONE = "Asia/Kolkata";
    @TempDir
    static Path uploadDir;
    static LocalDateTime t1;
    static LocalDateTime t2;

    @BeforeAll
    static void fillTables() throws Exception {
        System.setProperty("uploadDir", uploadDir.toString());
        System.setProperty("configDir", uploadDir.resolve("config").toString());
        System.setProperty("appOffering", "enterprise");
        // withNano(0) keeps stored values and formatted strings equal to the second.
        t2 = LocalDateTime.now(ZoneOffset.UTC).withNano(0).minusMinutes(5);
        t1 = t2.minusMinutes(5);
        // Columns follow the insert placeholders: id, app, time, cpu, memory. Shop memory at t1 is
        // (20+60)/2=40, and at t2 the null counts as zero, giving (50+0)/2=25; the "old" row is 80
        // hours back, outside 72 hours.
        Object[][] rows = {{"10.0.0.1-shop-1", "shop", t1, 10, 20}, {"10.0.0.1-shop-1", "shop", t2, 30, 50},
                {"10.0.0.2-shop-2", "shop", t1, 50, 60}, {"10.0.0.2-shop-2", "shop", t2, 70, null},
                {"10.0.0.3-pay-3", "pay", t2, 1, 2}, {"10.0.0.4-pay-4", "pay", t2, 1, 2},
                {"10.0.0.5-old-5", "old", t2.minusHours(80), 1, 2}};
        try (Connection cxn = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement top = cxn.prepareStatement("INSERT INTO top_metrics (id, org, app, time_stamp, os_type, cpu, memory) VALUES (?, 'acme', ?, ?, 'LINUX', ?, ?)");
             PreparedStatement action = cxn.prepareStatement("INSERT INTO m3_action (id, org, time_stamp, is_discarded_action) VALUES (?, ?, ?, ?)")) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    // setObject binds the LocalDateTime and the null memory value directly.
                    top.setObject(i + 1, row[i]);
                }
                top.executeUpdate();
            }
            // Each action row uses the org name as its id too; acme's action is live and other's
            // is discarded.
            for (Object[] row : new Object[][] {{"acme", false}, {"other", true}}) {
                action.setString(1, (String) row[0]);
                action.setString(2, (String) row[0]);
                action.setObject(3, t2);
                action.setBoolean(4, (Boolean) row[1]);
                action.executeUpdate();
            }
        }
    }

    /**
     * Converts a UTC time to ZONE in the label format the charts are expected to use.
     */
    static String local(LocalDateTime utc) {
        return utc.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.of(ZONE)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    void activeAppsAndTheirDivs() {
        // "old" is missing because its only row is 80 hours old; the two apps are expected in this
        // order.
        assertEquals(List.of("pay", "shop"), M3LandingPageHTMLBuilder.getActiveAppsWithin72Hours("acme", ZONE));
        String divs = M3LandingPageHTMLBuilder.buildM3AppHTMLDivsNew(M3LandingPageHTMLBuilder.getFilePathByApps1(new Org(1, "acme", false), t2.format(TIME)));
        assertEquals(true, divs.contains("openM3AppPage('shop')") && divs.contains("openM3AppPage('pay')") && !divs.contains("openM3AppPage('old')"));
    }

    @Test
    void memoryAndCpuAveragedOverTheJVMs() {
        // The result holds memory at index 0 and CPU at index 1; shop CPU at t2 is (30+70)/2=50.
        JSONArray charts = M3LandingPageHTMLBuilder.buildAppsJSONNew("acme", new ArrayList<>(), true, "shop", t2.format(TIME), ZONE);
        JSONArray memory = charts.getJSONArray(0);
        assertEquals(local(t1), memory.getJSONObject(0).getString("label"));
        assertEquals(40.0, memory.getJSONObject(0).getDouble("y"));
        assertEquals(25.0, memory.getJSONObject(1).getDouble("y"));
        assertEquals(50.0, charts.getJSONArray(1).getJSONObject(1).getDouble("y"));
    }

    @Test
    void memoryOfTheWindowInTheTimezone() {
        // A window starting and ending at t2 yields exactly one point, labelled in ZONE.
        String json = M3LandingPageHTMLBuilder.buildMemJSON("acme", null, t2.format(TIME), t2.format(TIME), true, "shop", ZONE);
        JSONArray points = new JSONArray("[" + json + "]");
        assertEquals(1, points.length());
        assertEquals(local(t2), points.getJSONObject(0).getString("label"));
    }

    @Test
    void problemsOnlyForActionsNotDiscarded() {
        // Only acme's action is not discarded, so only acme is expected to get "red".
        assertEquals("red", M3LandingPageHTMLBuilder.isProblemsDetected1("acme"));
        assertEquals("", M3LandingPageHTMLBuilder.isProblemsDetected1("other"));
    }
}
