package com.bratebex.listen.utils;

import android.webkit.JavascriptInterface;

/**
 * Exposed to the pages of the app's web views (as "jsinterface"): a page closes its full-screen
 * panel by calling closePanel().
 */
public class JSInterface {

    private OnCloseFullScreenListener onCloseFullScreenListener;

    public void setOnCloseFullScreenListener(OnCloseFullScreenListener listener) {
        onCloseFullScreenListener = listener;
    }

    @JavascriptInterface
    public void closePanel() {
        if (onCloseFullScreenListener != null) {
            onCloseFullScreenListener.onClosePanel();
        }
    }
}
