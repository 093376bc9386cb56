package com.example.zb.hongdu.tool;

/**
 * File helpers. Named File like java.io.File, so callers in this package write java.io.File in
 * full for the other one.
 */
public class File {

    /**
     * Deletes everything inside the folder, sub-folders included, and keeps the folder itself.
     * A folder that does not exist is left alone.
     */
    public static void deleteAllFiles(java.io.File folder) {
        java.io.File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (java.io.File child : children) {
            if (child.isDirectory()) {
                deleteAllFiles(child);
            }
            child.delete();
        }
    }
}
