/*
 * Supplies the framework base application with this app's concrete pieces: the streaming and
 * on-demand service classes, the intent receiver, the intro activity, a short app id, and the
 * sources of configuration. The intro activity reads each of these values back through listenApp
 * instead of keeping its own copies.
 */
package com.cyrolio.magicmyplayer;

import com.bratebex.listen.controller.ListenMainApplication;
import com.cyrolio.magicmyplayer.receiver.StreamingIntentReceiver;

public class Application extends ListenMainApplication {

    /**
     * Configuration is declared twice, once as a packaged raw resource and once as a remote URL,
     * and getConfigResourceId and getConfigUrl return them unchanged.
     */
    protected static final int CONFIG_RESOURCE_ID = R.raw.bauer_mgc_android_config_9_0;
    protected static final String CONFIG_URL = "https://apps1.config-host.example/startup/partner/stationapps/partner_app_android_config_9_0.xml";
    private static final String APP_ID = "mgc";

    @Override
    public Class getStreamingServiceClass() {
        return BauerStreamingService.class;
    }
    @Override
    public Class getOnDemandServiceClass() {
        return BauerOnDemandService.class;
    }
    @Override
    public Class getStreamingIntentReceiverClass() {
        return StreamingIntentReceiver.class;
    }
    @Override
    public Class getIntroActivityClass() {
        return BauerIntroActivity.class;
    }
    @Override
    public String getAppId() {
        return APP_ID;
    }
    @Override
    public int getConfigResourceId() {
        return CONFIG_RESOURCE_ID;
    }
    @Override
    public String getConfigUrl() {
        return CONFIG_URL;
    }

}
