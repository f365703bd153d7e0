package com.renvolia.framework.utils;

import java.io.File;

public class FileUtils {

    public static void delete(String dir, String name) {
        File file = new File(dir, name);
        if (file.exists() && !file.delete()) {
            Log.w("Could not delete " + file);
        }
    }

    public static boolean exists(String dir, String name) {
        return new File(dir, name).exists();
    }
}
