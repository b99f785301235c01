/*
 * Holds the fixed tooltip text for each micro-metrics chart; each constant passes its text to the
 * constructor, and getHelpText returns it unchanged.
 */
package com.renvalor.ycrash.ui.helptext;

/**
 * The tooltips of the micro-metrics charts.
 */
public enum HelpTextM3 {
    GC_THROUGHPUT("Percentage of time the application spent doing its own work rather than garbage collection."),
    GC_PAUSETIME("Time the application was paused by each garbage collection event."),
    OBJECT_CREATION_RATE("Amount of memory the application allocated for new objects per second."),
    THREADS("Number of threads in the JVM, by thread state."),
    CPU("CPU consumed by the JVM process."),
    MEMORY("Memory consumed by the JVM process.");

    /**
     * Final and set once per constant, because enum constants are single shared instances.
     */
    private final String helpText;

    HelpTextM3(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpText() {
        return helpText;
    }
}
