/*
 * Builds the query-string fragment that carries the incident parameter from a report page's
 * request into its links.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.StringUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameters of the links between report pages.
 */
public class ReportURL {

    /** The request parameter naming the incident a report page belongs to. */
    public static final String YC_PARAM = "yc";

    /**
     * "&yc=" with the request's incident, so a link keeps it; empty when the request has none.
     */
    public static String ycParam(HttpServletRequest request) {
        String yc = request.getParameter(YC_PARAM);
        // The value is URL-encoded, so "a b&c" becomes "&yc=a+b%26c"; a blank value adds nothing.
        return StringUtil.isValid(yc) ? "&" + YC_PARAM + "=" + URLEncoder.encode(yc, StandardCharsets.UTF_8) : "";
    }
}
