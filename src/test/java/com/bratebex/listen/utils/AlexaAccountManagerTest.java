package com.bratebex.listen.utils;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.AppTestSupport.signIn;
import static com.bratebex.listen.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.cyrolio.magicmyplayer.BauerIntroActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.AppBackend;
import localserver.ConfigBackend;
import localserver.LocalServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AlexaAccountManagerTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void consentingOnAmazonLinksTheSkillToTheSignedInAccount() throws Exception {
        LocalServer.start();
        AppBackend.reset();
        ConfigBackend.setConfig(LocalServer.dataString("config/partner_app_android_config_9_0.xml").replace("<mgc>", "<mgc>"
                + "<clientId>amzn1.application-oa2-client.local-aurora</clientId><clientSecret>local-aurora-secret</clientSecret>"
                + "<skillId>amzn1.ask.skill.local-aurora</skillId><redirectUri>https://www.listen.example/alexa/link</redirectUri>"
                + "<stage>development</stage>"));
        try {
            start();
            signIn("lee@example.org", "password1");
            AlexaAccountManager alexa = AlexaAccountManager.getInstance();

            // the browser: Amazon's consent page sends the user back to the app's redirect link
            Intent consent = alexa.getAlexaAppToAppIntent(RuntimeEnvironment.getApplication());
            OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
            String redirect;
            try (Response response = browser.newCall(new Request.Builder().url(consent.getDataString()).build()).execute()) {
                redirect = response.header("Location");
            }
            assertNotNull(redirect);
            Robolectric.buildActivity(BauerIntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup();
            assertEquals(redirect, alexa.getLink().toString());

            final CountDownLatch linked = new CountDownLatch(1);
            final Exception[] failure = new Exception[1];
            alexa.setListener(new OnAlexaAppToAppListener() {
                public void onAlexaLinkLoading() {
                }

                public void onAlexaLinkSuccess() {
                    linked.countDown();
                }

                public void onAlexaLinkFailure(Exception e) {
                    failure[0] = e;
                    linked.countDown();
                }
            });
            alexa.linkAppToApp();
            assertTrue(linked.await(20, TimeUnit.SECONDS));
            assertEquals(null, failure[0]);
            assertEquals(AlexaAccountManager.SKILL_ENABLED, alexa.STATUS);
            assertTrue(AppBackend.alexaEnabled.contains("lee@example.org"));
            assertTrue(app().settings.contains("alexa_refresh_token"));
        } finally {
            ConfigBackend.reset();
        }
    }
}
