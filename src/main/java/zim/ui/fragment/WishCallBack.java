/*
 * Declares one method, setControlCallback, which takes a WishControlCallback.
 */
package zim.ui.fragment;

import control.WishControlCallback;

public interface WishCallBack {
    void setControlCallback(WishControlCallback wishControlCallback);
}
