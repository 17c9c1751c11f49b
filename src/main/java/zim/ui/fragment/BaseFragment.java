/*
 * Gives the camera page's presenters a common lifecycle. onViewCreate stores the page and the
 * activity and installs the subclass's close callback. Every face state shows the same adjust tip,
 * and every verify status ends the page. An error code is kept in resultCode and a
 * DeferredCloseTask is posted on a main-looper handler. close returns resultCode under
 * EXTRA_REASON and finishes the activity. Subclasses supply the close callback and fill the empty
 * hooks.
 */
package zim.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alipay.face.api.IZimFragment;
import com.alipay.face.api.IZimFragmentCallBack;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.network.model.ValidateParams;

import res.R;

/**
 * Presenter base: drives the camera page, and hands the reason code to the caller as the
 * Activity's result.
 */
public abstract class BaseFragment {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PAUSED = 1;
    public static final String EXTRA_REASON = "reason";

    /**
     * Takes STATE_NORMAL or STATE_PAUSED; this class only sets the initial value.
     */
    public int fragmentState = STATE_NORMAL;
    /**
     * The handler is bound to the main looper, so posted tasks run on the UI thread whichever
     * thread posts them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public IZimFragment fragment;
    public Activity activity;
    public String resultCode;

    /**
     * Must run first, because the other methods use fragment and activity without null checks.
     */
    public void onViewCreate(IZimFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
        fragment.setCloseCallBack(getCloseCallback());
    }

    public void onViewAttach(IZimFragment fragment, Activity activity) {
    }

    public abstract IZimFragment.ICloseCallBack getCloseCallback();

    /**
     * Shows the tip for the face state on the page.
     */
    public void onFaceStatus(int status, int faceCount, Bundle params) {
        fragment.onFaceTipsUpdateFace(null, getErrorText(status));
    }

    /**
     * The state argument is ignored, so every state gives FACE_ADJUST here.
     */
    public String getErrorText(int state) {
        return getText(R.string.FACE_ADJUST);
    }

    public String getText(int resId) {
        return activity.getString(resId);
    }

    public boolean showMessageBox(String title, String content, String positiveText, String negativeText,
                                  IZimFragmentCallBack.MessageBoxCallBack callBack) {
        return fragment.onMessageBoxShow(title, content, positiveText, negativeText, callBack);
    }

    /**
     * Keeps code as the result and closes the page after the current work.
     */
    public void showError(String code) {
        // The code is stored before the post, so it is in place when the task runs. A second call
        // before then overwrites it.
        resultCode = code;
        handler.post(new DeferredCloseTask(this));
    }

    public void close(boolean canceled) {
        // The reason extra carries resultCode in both cases, and it is null if showError never
        // ran. canceled only chooses between RESULT_CANCELED and RESULT_OK.
        activity.setResult(canceled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().putExtra(EXTRA_REASON, resultCode));
        activity.finish();
    }

    public void onVerifyStatus(String status, String msg) {
        // Any status, including a success, goes to showError, so the page closes with that status
        // as its reason.
        showError(status);
    }

    public ValidateParams buildValidateParams() {
        return new ValidateParams();
    }

    /**
     * Queues the files to upload; this base has none.
     */
    public void generateOssContent(byte[] validateToken, OSSConfig config) {
    }

    public void onRecordComplete(boolean success) {
    }

    public void onPageReady() {
    }

    public void onFrameMismatch(int code, int targetCode) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        // Removing every callback and message keeps a pending close from running after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
