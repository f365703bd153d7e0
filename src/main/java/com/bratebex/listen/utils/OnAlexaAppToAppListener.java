package com.bratebex.listen.utils;

/**
 * Progress of linking the Alexa skill to the user's account.
 */
public interface OnAlexaAppToAppListener {

    void onAlexaLinkLoading();

    void onAlexaLinkSuccess();

    void onAlexaLinkFailure(Exception e);
}
