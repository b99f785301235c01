/*
 * Wraps the Capture360Data, which stays null until set.
 */
package io.cyrizo.entity.rule;

/**
 * The log error settings, as read from log-error-settings.json or built from the stored rows.
 */
public class LogErrorSettings {

    private Capture360Data capture360Data;

    public Capture360Data getCapture360Data() {
        return capture360Data;
    }

    public void setCapture360Data(Capture360Data capture360Data) {
        this.capture360Data = capture360Data;
    }
}
