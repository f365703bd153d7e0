/*
 * Each framework hook forwards to the matching getter on the inherited listenApp field. The config
 * resource, config URL, service and receiver classes, intro activity and app id are therefore
 * declared once in the application class and not repeated here.
 */
package com.cyrolio.magicmyplayer;

import android.os.Bundle;

import com.bratebex.listen.controller.activity.ListenIntroActivity;

public class BauerIntroActivity extends ListenIntroActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing beyond the parent's own setup.
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getDefaultConfigRes() {
        return listenApp.getConfigResourceId();
    }
    @Override
    public String getConfigUrl() {
        return listenApp.getConfigUrl();
    }
    @Override
    public Class getStreamingIntentReceiver() {
        return listenApp.getStreamingIntentReceiverClass();
    }
    @Override
    public Class getStreamingService() {
        return listenApp.getStreamingServiceClass();
    }
    @Override
    public Class getOnDemandService() {
        return listenApp.getOnDemandServiceClass();
    }
    @Override
    public Class getIntroActivity() {
        return listenApp.getIntroActivityClass();
    }
    @Override
    public String getAppId() {
        return listenApp.getAppId();
    }

}
