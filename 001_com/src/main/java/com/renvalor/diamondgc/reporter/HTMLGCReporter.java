/*
 * Returns fixed HTML snippets that the GC report inserts into its markup.
 */
package com.renvalor.diamondgc.reporter;

/**
 * HTML pieces of the GC report.
 */
public class HTMLGCReporter {

    public static String newLine() {
        return "<br/>";
    }

    public static String warning() {
        // Image paths are relative, so they resolve against the report page's URL.
        return "<img src=\"assets/images/warning.png\" title=\"Warning\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }

    public static String danger() {
        return "<img src=\"assets/images/fire-anim.gif\" title=\"Serious problem discovered\" alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }
}
