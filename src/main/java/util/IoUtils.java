package util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IoUtils {
    /**
     * The whole file, or null when it can't be read.
     */
    public static byte[] readBytes(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
