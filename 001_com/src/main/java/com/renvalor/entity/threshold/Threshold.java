package com.renvalor.entity.threshold;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Limits that reports judge metrics by. An application's own values come from the JSON file
 * threshold-settings.json in the configuration folder, which maps each application name to its
 * values by threshold name, e.g. {"shop": {"GC_THROUGHPUT_PERCENTAGE": 85}}; a threshold it does
 * not give keeps its default.
 */
public enum Threshold {
    /**
     * Throughput target in percent: GC time at or past 100 minus this value is a danger.
     */
    GC_THROUGHPUT_PERCENTAGE(90f);

    private static final Logger s_logger = LogManager.getLogger(Threshold.class);
    public static final String THRESHOLD_SETTINGS_JSON = "threshold-settings.json";

    private final float defaultValue;

    Threshold(float defaultValue) {
        this.defaultValue = defaultValue;
    }

    public float value(String appName, HttpServletRequest request) {
        if (StringUtil.isValid(appName) && FileUtil.exists(THRESHOLD_SETTINGS_JSON)) {
            try {
                Map<String, Map<String, Float>> settings = new Gson().fromJson(FileUtil.loadPropertiesBF(THRESHOLD_SETTINGS_JSON),
                        new TypeToken<Map<String, Map<String, Float>>>() {}.getType());
                Map<String, Float> appThresholds = settings.get(appName);
                if (appThresholds != null && appThresholds.get(name()) != null) {
                    return appThresholds.get(name());
                }
            } catch (Exception e) {
                s_logger.error("Failed to read " + THRESHOLD_SETTINGS_JSON + ": " + ExceptionUtil.getDetails(e));
            }
        }
        return defaultValue;
    }
}
