/*
 * Pairs an application name with its list of rules; both are set once in the constructor and have
 * no setters.
 */
package io.cyrizo.entity.rule;

import java.util.List;

/**
 * The log error rules of one application.
 */
public class ApplicationErrorRules {

    private String appName;
    private List<LogErrorRule> logRules;

    public ApplicationErrorRules(String appName, List<LogErrorRule> logRules) {
        this.appName = appName;
        // The list is kept as passed, so changes made through the caller's reference or through
        // getLogRules show in both.
        this.logRules = logRules;
    }

    public String getAppName() {
        return appName;
    }

    public List<LogErrorRule> getLogRules() {
        return logRules;
    }
}
