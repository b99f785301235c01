/*
 * Static helpers that flatten a CyriZo record set into plain log-line strings, plus a
 * bracket-stripping text helper. readLogLines walks the table-view records first, taking only the
 * element at the metadata's message column through extractLogLineContent (its content, then any
 * additional statements). It then appends the content of each list-view record, so table lines
 * come before list lines in the returned list.
 */
package io.cyrizo.util;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.detective.ColumnDetective;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This is the utility class for Log Sense
 */
public class CyriZoUtil {

    private  static final Logger s_logger = LogManager.getLogger(ColumnDetective.class);


    public static String stripBrackets(String text){

        try {
            // Text that StringUtil.isValid rejects is returned unchanged.
            if (!StringUtil.isValid(text)){
                return text;
            }

            // Brackets become spaces rather than being deleted, and trim then drops only the outer
            // ones: "[INFO]" gives "INFO", but "a[b]c" gives "a b c".
            text = text.replace('[',' ');
            text = text.replace(']', ' ');

            return text.trim();
        }
        catch (Exception e){
            s_logger.error("Failed to Strip the Brackets: " + ExceptionUtil.getDetails(e));
            return text;
        }

    }

    /**
     *
     * Reads the Log Lines from the table view and the list view records.
     */
    public static List<String> readLogLines(CyriZo cyriZo){

        List<String> logLines = new ArrayList<String>();

        //1. For Table view    ****************
        //1.1 compose the Log line content selecting what we need
        if (cyriZo.getTableViewRecords() != null){
            int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
            if (msgIndex == -1) {
                // With no message column the still-empty list is returned at once, so list-view
                // records are not read either.
                return logLines;
            }


            for (MultiElementLogLine multiElementLogLine : cyriZo.getTableViewRecords()) {
                extractLogLineContent(logLines, multiElementLogLine, msgIndex);
            }
        }

        //2. Add the list view *****************
        if (cyriZo.getListViewRecords() != null) {
            for ( SingleElementLogLine singleElementLogLine : cyriZo.getListViewRecords() ) {
                if (singleElementLogLine.getContent() != null) {
                    logLines.add(singleElementLogLine.getContent());
                }
            }
        }

        return logLines;
    }

    private static void extractLogLineContent(List<String> logLines, MultiElementLogLine meLogLine, int msgIndex) {

        if (meLogLine == null) {
            return;
        }

        // Bounds guard: a line with 3 elements and msgIndex 3 is skipped instead of throwing.
        if (meLogLine.getElements().size() <= msgIndex) {
            return;
        }

        LogLineElement logLineElement = meLogLine.getElements().get(msgIndex);
        if (logLineElement == null) {
            return;
        }

        if (logLineElement.getContent() != null) {
            logLines.add(logLineElement.getContent());
        }

        // Additional statements follow the element's own content, each as a separate line.
        if (logLineElement.getAdditionalStatements() != null) {
            logLines.addAll(logLineElement.getAdditionalStatements());
        }



    }



}
