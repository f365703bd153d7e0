package com.bratebex.listen.utils;

/**
 * Told when a page shown full screen asks to be closed.
 */
public interface OnCloseFullScreenListener {
    void onClosePanel();
}
