/*
 * Hosts the wish step. onCreate adds the page fragment, and onPostCreate builds WishVerifyFragment
 * and the FaceEngine around it. Lifecycle calls are then forwarded, with the engine started after
 * the presenter resumes and stopped before it pauses. As WishControlCallback it serves the configs
 * from ZimContext.current and toggles keep-screen-on. Once recording finishes it runs the upload
 * and then validation off the main thread, and comes back to the main thread with the status.
 */
package wish.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import control.WishControlCallback;
import oss.OssUploader;
import reason.ReasonCodes;
import standin.FaceEngine;
import t3.ZimContext;
import zim.ui.fragment.ZimWishFragment;

/**
 * The start of the wish step: shows the wish page, joins it to the presenter with the settings of
 * ZimContext.current, and gives the reason code back as the result (extra BaseFragment.EXTRA_REASON).
 */
public class WishVerifyActivity extends Activity implements WishControlCallback {
    public ZimWishFragment page;
    public WishVerifyFragment presenter;
    public FaceEngine faceEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new ZimWishFragment();
        // commitNow attaches the page before onCreate returns, rather than on a later pass of the
        // main looper.
        getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
    }

    /**
     * The page has its views from here on.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        presenter = new WishVerifyFragment();
        presenter.setControlCallback(this);
        // onViewCreate runs before onViewAttach, and both run before FaceEngine is built from page
        // and presenter; onResume uses both objects set here.
        presenter.onViewCreate(page, this);
        presenter.onViewAttach(page, this);
        faceEngine = new FaceEngine(page, presenter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
        faceEngine.start();
    }

    @Override
    protected void onPause() {
        // The reverse of onResume: the engine stops first, then the presenter pauses.
        faceEngine.stop();
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called; every result goes to the presenter with its request code.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public WishConfig getWishConfig() {
        return ZimContext.current.wishConfig;
    }

    @Override
    public VoiceConfig getVoiceConfig() {
        return ZimContext.current.voiceConfig;
    }

    @Override
    public OSSConfig getOssConfig() {
        return ZimContext.current.ossConfig;
    }

    @Override
    public Map<String, String> getRecordParams() {
        // Returns a new empty map on each call.
        return new HashMap<>();
    }

    /**
     * Keeps the screen on while an answer is recorded.
     */
    @Override
    public void setRecording(boolean recording) {
        if (recording) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Uploads the answers, then sends the validation request; its status ends the step.
     */
    @Override
    public void notifyRecordFinished() {
        // Shown on the main thread before any network work; validate's page.onVerifyEnd closes it.
        page.onVerifyBegin();
        final OSSConfig ossConfig = getOssConfig();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // reset runs first so that generateOssContent starts from an empty shared queue.
                // Both upload callbacks return true, so every file is tried and a failure does not
                // stop validation.
                OssUploader.getInstance().reset();
                presenter.generateOssContent(null, ossConfig);
                OssUploader.getInstance().upload(WishVerifyActivity.this, ossConfig.OssEndPoint, ossConfig.AccessKeyId,
                        ossConfig.AccessKeySecret, ossConfig.SecurityToken, new OssUploader.UploadCallback() {
                            @Override
                            public boolean onUploadError(int index, String bucketName, String objectKey, String msg) {
                                return true;
                            }

                            @Override
                            public boolean onUploadSuccess(int index, String bucketName, String key) {
                                return true;
                            }

                            @Override
                            public void onFinish(int errCount, int successCount) {
                                // Runs on the uploader's worker thread whatever errCount is, which
                                // keeps validate's network calls off the main thread.
                                validate();
                            }
                        });
            }
        }).start();
    }

    private void validate() {
        String status;
        String msg;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ZimContext.current.validateUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is the presenter's ValidateParams JSON. The reply must be JSON with a
                // status string; msg is optional.
                out.write(presenter.buildValidateParams().toJson().getBytes(StandardCharsets.UTF_8));
            }
            JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            status = answer.getString("status");
            msg = answer.optString("msg");
        } catch (Exception e) {
            status = "Z7001";
            msg = e.toString();
        }
        // Copies into final locals for the anonymous Runnable, since status and msg are assigned
        // on two paths.
        final String finalStatus = status;
        final String finalMsg = msg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.onVerifyEnd();
                // Every status reaches the presenter; only VERIFY also completes the recording
                // with onRecordComplete(true).
                presenter.onVerifyStatus(finalStatus, finalMsg);
                if (ReasonCodes.Codes.VERIFY.equals(finalStatus)) {
                    presenter.onRecordComplete(true);
                }
            }
        });
    }
}
