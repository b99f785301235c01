/*
 * Formats numbers for the reports.
 */
package com.renvalor.diamondgc.reporter;

import java.text.DecimalFormat;

public class DataFormatter {

    /**
     * The number with at most two decimals, e.g. 12.35 for 12.3456.
     */
    public static String decimalFormat(double value) {
        // Trailing zeros are dropped, so 3.0 gives "3"; the decimal separator follows the default
        // locale.
        return new DecimalFormat("0.##").format(value);
    }
}
