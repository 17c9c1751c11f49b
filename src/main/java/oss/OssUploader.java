/*
 * Single process-wide instance with one shared queue of bucket, key and bytes entries; reset and
 * addFile change it under the instance lock. upload copies the queue under the same lock, so files
 * added later wait for the next upload, and sends each entry as its own HTTP PUT on a new thread.
 * put signs each request with HMAC-SHA1 and treats any non-2xx status as failure.
 */
package oss;

import android.content.Context;
import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Queues files and PUTs them to object storage at endpoint/bucket/key, signed with the key pair.
 */
public class OssUploader {
    private static final OssUploader INSTANCE = new OssUploader();
    private final List<Object[]> files = new ArrayList<>();

    public static OssUploader getInstance() {
        return INSTANCE;
    }

    public synchronized void reset() {
        files.clear();
    }

    public synchronized void addFile(int type, String bucketName, String objectKey, byte[] data) {
        // The type argument is not stored; each entry holds bucket, key and data at indices 0, 1
        // and 2, as upload reads them.
        files.add(new Object[]{bucketName, objectKey, data});
    }

    /**
     * Uploads the queued files in order on a worker thread. A callback that returns false stops
     * the rest; onFinish comes last.
     */
    public void upload(Context context, final String endpoint, final String keyId, final String keySecret,
                       final String securityToken, final UploadCallback callback) {
        final List<Object[]> queued;
        synchronized (this) {
            // The copy lets the worker iterate its own list while addFile or reset run on other
            // threads.
            queued = new ArrayList<>(files);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errCount = 0;
                int successCount = 0;
                // A failed put counts in errCount only. For example, with three files, if the
                // second fails and its callback returns false, onFinish(1, 1) follows and the
                // third is never sent. onFinish runs on this worker thread.
                for (int i = 0; i < queued.size(); i++) {
                    String bucketName = (String) queued.get(i)[0];
                    String objectKey = (String) queued.get(i)[1];
                    boolean goOn;
                    try {
                        put(endpoint, keyId, keySecret, securityToken, bucketName, objectKey, (byte[]) queued.get(i)[2]);
                        successCount++;
                        goOn = callback.onUploadSuccess(i, bucketName, objectKey);
                    } catch (Exception e) {
                        errCount++;
                        goOn = callback.onUploadError(i, bucketName, objectKey, e.toString());
                    }
                    if (!goOn) {
                        break;
                    }
                }
                callback.onFinish(errCount, successCount);
            }
        }).start();
    }

    private static void put(String endpoint, String keyId, String keySecret, String securityToken,
                            String bucketName, String objectKey, byte[] data) throws Exception {
        String resource = "/" + bucketName + "/" + objectKey;
        // The date uses RFC 1123 form in GMT with English day and month names, because the same
        // string is both signed and sent as the Date header.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String contentType = "application/octet-stream";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(keySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The string to sign is the method, an empty Content-MD5 line, the content type, the date,
        // the token header line and the resource. The request must carry the same Content-Type,
        // Date and token headers, or the service's signature check fails.
        String signature = Base64.encodeToString(mac.doFinal(("PUT\n\n" + contentType + "\n" + date
                + "\nx-oss-security-token:" + securityToken + "\n" + resource).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + resource).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Date", date);
        connection.setRequestProperty("x-oss-security-token", securityToken);
        connection.setRequestProperty("Authorization", "OSS " + keyId + ":" + signature);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data);
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        // Integer division groups status codes by hundreds: 200 and 204 pass, while 403 or 500
        // throw.
        if (code / 100 != 2) {
            throw new Exception("HTTP " + code);
        }
    }

    public interface UploadCallback {
        boolean onUploadError(int index, String bucketName, String objectKey, String msg);

        boolean onUploadSuccess(int index, String bucketName, String key);

        void onFinish(int errCount, int successCount);
    }
}
