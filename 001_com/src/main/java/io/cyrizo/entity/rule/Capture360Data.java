/*
 * Holds the rules at two levels: a global rule list and one ApplicationErrorRules per application.
 */
package io.cyrizo.entity.rule;

import java.util.List;

/**
 * The global log error rules and the rules of each application.
 */
public class Capture360Data {

    /**
     * Both lists start null and are filled only through the setters, so readers must handle null
     * before iterating.
     */
    private List<LogErrorRule> globalSettings;
    private List<ApplicationErrorRules> appSettings;

    public List<LogErrorRule> getGlobalSettings() {
        return globalSettings;
    }

    public void setGlobalSettings(List<LogErrorRule> globalSettings) {
        this.globalSettings = globalSettings;
    }

    public List<ApplicationErrorRules> getAppSettings() {
        return appSettings;
    }

    public void setAppSettings(List<ApplicationErrorRules> appSettings) {
        this.appSettings = appSettings;
    }
}
