/*
 * Works one directory level at a time to list or delete files. Deletion recurses: deleteFile
 * empties a directory through deleteAllFilesInDirectory before removing it, and that method calls
 * deleteFile on each child. A null or unreadable directory gives an empty list or does nothing.
 * Failed deletions are only logged, and deleteAllFilesInDirectory passes no result back.
 */
package com.fl.saas.config.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    private static final String TAG = "YdSDK-File";

    /**
     * The full paths of the plain files directly in the directory (a new, changeable list).
     */
    public static List<String> getFileNamesInDirectory(File dir) {
        List<String> paths = new ArrayList<>();
        // listFiles returns null when the path isn't a directory or can't be read, so either case
        // ends as an empty list.
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths;
    }

    /**
     * Deletes everything inside the directory and keeps the directory.
     */
    public static void deleteAllFilesInDirectory(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                deleteFile(file);
            }
        }
    }

    /**
     * Deletes a file, or a directory with its contents. Returns whether it is gone.
     */
    public static boolean deleteFile(File file) {
        // A file that isn't there counts as already gone, so the result is true.
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // File.delete can't remove a directory that still has entries, so its children go
            // first.
            deleteAllFilesInDirectory(file);
        }
        boolean deleted = file.delete();
        if (!deleted) {
            LogcatUtil.d(TAG, "can't delete " + file);
        }
        return deleted;
    }
}
