/*
 * Reads a JSON settings file from the configuration folder into a type the caller gives, using
 * Gson.
 */
package com.renvalor.ycrash.json;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.lang.reflect.Type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadJsonFile {
    private static final Logger s_logger = LogManager.getLogger(LoadJsonFile.class);

    /**
     * The JSON settings file from the configuration folder, read into the type; null when it is
     * absent or unreadable.
     */
    public static <T> T loadSettings(String fileName, Type type) {
        // loadPropertiesBF returns the whole text, or null with the reason already logged when the
        // file is missing or unreadable.
        String json = FileUtil.loadPropertiesBF(fileName);
        if (json == null) {
            return null;
        }
        try {
            // Taking a Type rather than a Class lets callers pass generic types such as a list
            // type. Malformed JSON is caught below and gives null.
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            s_logger.error("Failed to read " + fileName + ": " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
