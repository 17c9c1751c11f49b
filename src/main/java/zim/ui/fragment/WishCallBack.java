package zim.ui.fragment;

import f4.WishControlCallback;

/**
 * Single-method callback that delivers a WishControlCallback to its receiver.
 */
public interface WishCallBack {
    void onResult(WishControlCallback wishControlCallback);
}
