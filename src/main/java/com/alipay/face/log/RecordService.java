/*
 * A single instance reached through getInstance turns each event into one log line under the tag
 * RecordService.
 */
package com.alipay.face.log;

import android.util.Log;

import java.util.Arrays;

/**
 * Writes each event, with its key-value pairs, to android.util.Log.
 */
public class RecordService {
    private static final RecordService INSTANCE = new RecordService();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public void recordEvent(RecordLevel level, String event, String... keyValues) {
        // The varargs print as one bracketed list, e.g. recordEvent(LOG_INFO, "upload", "n", "2")
        // logs "upload [n, 2]" at INFO, and no pairs print "[]".
        Log.println(level == RecordLevel.LOG_ERROR ? Log.ERROR : Log.INFO, "RecordService", event + " " + Arrays.toString(keyValues));
    }
}
