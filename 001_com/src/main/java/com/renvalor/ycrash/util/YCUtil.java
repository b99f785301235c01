/*
 * Reads the application name from a request's appName parameter.
 */
package com.renvalor.ycrash.util;

import javax.servlet.http.HttpServletRequest;

public class YCUtil {

    public static final String APP_NAME_PARAM = "appName";

    /**
     * The application name the request carries in its parameter appName; null without one.
     */
    public static String appName(HttpServletRequest request) {
        // A null request gives null instead of throwing, and so does a request without the
        // parameter.
        return request == null ? null : request.getParameter(APP_NAME_PARAM);
    }
}
