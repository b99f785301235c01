/*
 * Decides between the enterprise and the cloud offering from a JVM system property, which is read
 * on every call, so page code can show or hide items by offering.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The offering this installation runs as. The system property appOffering set to "enterprise"
 * selects the enterprise offering; anything else, or nothing, is the cloud offering.
 */
public class AppOffering {

    public static final String APP_OFFERING_PROPERTY = "appOffering";
    public static final String ENTERPRISE = "enterprise";

    public static boolean isEnterprise() {
        // equalsIgnoreCase also accepts "Enterprise" or "ENTERPRISE", and gives false when the
        // property is unset (null).
        return ENTERPRISE.equalsIgnoreCase(System.getProperty(APP_OFFERING_PROPERTY));
    }

    /**
     * The user review menu item is shown outside the enterprise offering.
     */
    public static boolean displayUserReviewMenuItem(HttpServletRequest request) {
        return !isEnterprise();
    }
}
