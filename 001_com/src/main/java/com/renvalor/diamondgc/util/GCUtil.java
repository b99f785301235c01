/*
 * Derives figures from a GCLog.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.GCLog;

public class GCUtil {

    /**
     * Milliseconds of JVM run that the log covers, from its first event to its last; 0 when it
     * covers none.
     */
    public static long rawJVMDuration(GCLog gcLog) {
        if (gcLog == null) {
            return 0L;
        }
        // Clamped at zero: first 5000 and last 3000 give 0, not -2000.
        return Math.max(0L, gcLog.getLastEventTime() - gcLog.getFirstEventTime());
    }
}
