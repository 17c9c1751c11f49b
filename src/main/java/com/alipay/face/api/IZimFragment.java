/*
 * Declares what callers can do to a camera page: reach its light and camera containers, push the
 * preview size and preview and verification phases, countdown, tip texts and light colour, route
 * back presses and retries to it, and open, query or hide its message box.
 */
package com.alipay.face.api;

import android.widget.FrameLayout;

/**
 * The camera page as the presenter and the face engine drive it.
 */
public interface IZimFragment {
    void setCloseCallBack(ICloseCallBack callBack);

    FrameLayout getPhotinusContainer();

    FrameLayout getCameraContainer();

    boolean isActive();

    void onCameraSizeChanged(double previewWidth, double previewHeight);

    void onCameraPreviewBegin();

    void onCameraPreviewEnd();

    void onTimeChanged(int leftMs, int totalMs);

    void onFaceTipsUpdateFace(String tips, String bottomTips);

    void onPhotinusColorUpdate(int color);

    void onVerifyBegin();

    void onVerifyEnd();

    boolean onBackPressed();

    void onRetry(int retryType);

    boolean hasShowMessageBox();

    void hideMessageBox();

    boolean onMessageBoxShow(String title, String content, String positiveText, String negativeText, IZimFragmentCallBack.MessageBoxCallBack boxCallback);

    void onPhotinusBegin();

    void onPhotinusEnd();

    interface ICloseCallBack {
        void onClose();
    }
}
