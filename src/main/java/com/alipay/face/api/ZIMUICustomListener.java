package com.alipay.face.api;

/**
 * Implemented by the app that uses the library and put in ZimContext.current.customListener. An
 * empty text or a resource id of 0 keeps the page's own.
 */
public interface ZIMUICustomListener {
    boolean onIsPageScanCloseImageLeft();

    int onPageScanCloseImage();

    String onAlertTitle(String title);

    String onAlertMessage(String message);

    String onAlertCancelButton(String text);

    String onAlertOKButton(String text);
}
