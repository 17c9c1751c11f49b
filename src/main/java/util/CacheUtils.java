package util;

import java.io.File;

public class CacheUtils {
    /**
     * Deletes the files in dir; a missing dir is left as it is.
     */
    public static void clear(String dir) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
