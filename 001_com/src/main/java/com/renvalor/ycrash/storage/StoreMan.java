/*
 * Maps paths relative to an org's upload folder to files, and reads their lines.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.entity.Org;
import com.renvalor.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * An organisation's stored files: the folder named after the org in the upload folder. Paths are
 * relative to it, with '/' between names, e.g. "m3/2024-01-01/shop/10.0.0.1-shop-123".
 */
public class StoreMan {

    private final File orgDir;

    public StoreMan(Org org) {
        // The upload folder is read when the object is built, so a later change to uploadDir does
        // not move an existing StoreMan.
        orgDir = new File(FileUtil.getUploadDirAbsFilePath(), org.getOrgName());
    }

    public File getFile(String path) {
        // Spaces around the path are trimmed before it is resolved.
        return new File(orgDir, path.trim());
    }

    /**
     * The lines of a stored file; null when it cannot be read.
     */
    public List<String> readLines(String path) {
        // Reading goes through FileUtil, which logs a failure and returns null.
        return FileUtil.readFileContents(getFile(path).getPath());
    }
}
