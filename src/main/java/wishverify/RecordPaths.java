package wishverify;

import java.io.File;

public class RecordPaths {
    /**
     * The file of one answer in dir, such as dir/wish_0_1.wav.
     */
    public static String buildPath(String dir, int wishIndex, int itemIndex, String ext) {
        return dir + File.separator + "wish_" + wishIndex + "_" + itemIndex + "." + ext;
    }
}
