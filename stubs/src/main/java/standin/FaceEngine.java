package standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alipay.face.api.IZimFragment;

import zim.ui.fragment.BaseFragment;

/**
 * Stand-in for the camera and face engine, a device: reports a 640x480 preview to the page, then
 * every 100 ms the face state in its public fields to the presenter.
 */
public class FaceEngine implements Runnable {
    public int status = 0;
    public int faceId = 1;
    public boolean lipMovement = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IZimFragment page;
    private final BaseFragment presenter;

    public FaceEngine(IZimFragment page, BaseFragment presenter) {
        this.page = page;
        this.presenter = presenter;
    }

    /**
     * The preview begins once the page is laid out.
     */
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                page.onCameraSizeChanged(640, 480);
                page.onCameraPreviewBegin();
                FaceEngine.this.run();
            }
        });
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        page.onCameraPreviewEnd();
    }

    @Override
    public void run() {
        Bundle params = new Bundle();
        params.putInt("faceID", faceId);
        params.putBoolean("lipMovement", lipMovement);
        presenter.onFaceStatus(status, 1, params);
        handler.postDelayed(this, 100);
    }
}
