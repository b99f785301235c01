/*
 * Reads the name, the key=value fields and the daemon flag of a thread header.
 */
package com.renvalor.fastthread.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the values of a thread's header line.
 */
public class ParserUtil {

    /**
     * The text between the first two double quotes; null when the line has none.
     */
    public static String parseThreadName(String line) {
        int start = line.indexOf('"');
        int end = line.indexOf('"', start + 1);
        if (start == -1 || end == -1) {
            return null;
        }
        return line.substring(start + 1, end);
    }

    /**
     * The text after "key=" up to the next white space; null when the key is absent. The key must
     * start a word, so "prio" does not read "os_prio=".
     */
    public static String readValue(String line, String key) {
        // For "prio=5 os_prio=0", the key prio gives "5"; "key=" followed by a space gives an
        // empty string. The pattern is compiled on each call.
        Matcher matcher = Pattern.compile("(?:^|\\s)" + Pattern.quote(key) + "=(\\S*)").matcher(line);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * True when the word "daemon" follows the quoted name.
     */
    public static boolean parseIsDaemon(String line) {
        // Only the text after the closing quote is read, so a name containing daemon does not
        // count; a line without quotes is read whole.
        String afterName = line.substring(line.indexOf('"', line.indexOf('"') + 1) + 1);
        // The added space lets daemon at the very end of the line match.
        return (afterName + " ").contains(" daemon ");
    }
}
