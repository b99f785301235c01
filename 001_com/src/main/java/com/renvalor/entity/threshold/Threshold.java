/*
 * Resolves each threshold to a per-application value when one is configured, and to its built-in
 * default otherwise.
 */
package com.renvalor.entity.threshold;

import com.google.gson.reflect.TypeToken;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.json.LoadJsonFile;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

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

    public static final String THRESHOLD_SETTINGS_JSON = "threshold-settings.json";

    private final float defaultValue;

    Threshold(float defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * An invalid appName skips the file entirely; otherwise loadSettings is called on every
     * lookup. A null map, a missing app, or a missing or null entry all fall back to the default.
     * With the example settings, the value for "shop" is 85 and for "blog" is 90.
     */
    public float value(String appName, HttpServletRequest request) {
        if (StringUtil.isValid(appName)) {
            Map<String, Map<String, Float>> settings = LoadJsonFile.loadSettings(THRESHOLD_SETTINGS_JSON,
                    new TypeToken<Map<String, Map<String, Float>>>() {}.getType());
            Map<String, Float> appThresholds = settings != null ? settings.get(appName) : null;
            if (appThresholds != null && appThresholds.get(name()) != null) {
                return appThresholds.get(name());
            }
        }
        return defaultValue;
    }
}
