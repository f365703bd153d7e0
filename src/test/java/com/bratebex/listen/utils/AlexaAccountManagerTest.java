package com.bratebex.listen.utils;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.AppTestSupport.nextScreen;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.settingsTab;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.signIn;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.started;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.cyrolio.magicmyplayer.BauerIntroActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.AppBackend;
import localserver.LocalServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class AlexaAccountManagerTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void consentingOnAmazonFromTheSettingsLinksTheSkillToTheSignedInAccount() throws Exception {
        MainActivity main = startMain();
        signIn();
        settingsTab(main);
        Button link = main.findViewById(R.id.btnAmazonAccountLink);
        assertEquals("Link Alexa", link.getText().toString());
        link.performClick();

        // the browser: Amazon's consent page sends the user back to the app's redirect link
        Intent consent = started(main);
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        String redirect;
        try (Response response = browser.newCall(new Request.Builder().url(consent.getDataString()).build()).execute()) {
            redirect = response.header("Location");
        }
        assertNotNull(redirect);
        Activity intro = Robolectric.buildActivity(BauerIntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get();
        Intent next = nextScreen(intro, 10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();

        waitFor("the link", () -> "Alexa is linked".equals(link.getText().toString()));
        assertEquals(AlexaAccountManager.SKILL_ENABLED, AlexaAccountManager.getInstance().STATUS);
        assertTrue(AppBackend.alexaEnabled.contains("listener@example.org"));
        assertTrue(app().settings.contains("alexa_refresh_token"));
    }
}
