/*
 * Holds the nested callback through which a message box reports a cancel or OK choice.
 */
package com.alipay.face.api;

public interface IZimFragmentCallBack {
    interface MessageBoxCallBack {
        void onCancel();

        void onOK();
    }
}
