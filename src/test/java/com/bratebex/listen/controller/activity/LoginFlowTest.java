package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.AppTestSupport.nextScreen;
import static com.bratebex.listen.AppTestSupport.start;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratebex.listen.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.AppBackend;

/**
 * Logging in, creating an account and resetting a password, from the login the first start offers.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        localserver.LocalServer.start();
    }

    @Before
    public void setUp() {
        AppBackend.reset();
    }

    /** The first start offers the login; the address is entered and the next screen returned. */
    private Intent enterEmail(String email) throws Exception {
        Intent next = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The default station has regions and none is chosen yet: its region screen opens first.
        assertEquals(RegionActivity.class.getName(), nextScreen(login, 1000).getComponent().getClassName());
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        login.findViewById(R.id.lytButton).performClick();
        Intent after = nextScreen(login, 10000);
        assertNotNull(after);
        return after;
    }

    /** The hidden web view that signs the web session in has finished its page. */
    private static void finishHiddenWebView(Activity activity) {
        WebView web = activity.findViewById(R.id.webHidden);
        if (web != null && shadowOf(web).getWebViewClient() != null) {
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void anExistingUserLogsInWithEmailThenPassword() throws Exception {
        AppBackend.Account account = AppBackend.addAccount("sam@listen.example", "secret123", "Sam");

        Intent next = enterEmail("sam@listen.example");
        assertEquals(LoginPasswordActivity.class.getName(), next.getComponent().getClassName());

        Activity password = Robolectric.buildActivity(LoginPasswordActivity.class, next).setup().get();
        ((EditText) password.findViewById(R.id.edtPassword)).setText("secret123");
        password.findViewById(R.id.lytButton).performClick();
        idle(3000);
        finishHiddenWebView(password);

        Intent main = nextScreen(password, 10000);
        assertEquals(app().getMainActivityClass().getName(), main.getComponent().getClassName());
        assertTrue(app().isUserLoggedIn());
        assertEquals(String.valueOf(account.id), app().settings.getString("userIdv9"));
    }

    @Test
    public void aWrongPasswordKeepsTheUserOnThePasswordScreen() throws Exception {
        AppBackend.addAccount("sam@listen.example", "secret123", "Sam");
        Activity password = Robolectric.buildActivity(LoginPasswordActivity.class, enterEmail("sam@listen.example")).setup().get();

        ((EditText) password.findViewById(R.id.edtPassword)).setText("wrong-one");
        password.findViewById(R.id.lytButton).performClick();
        idle(3000);

        assertEquals("The email or password is not right.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!app().isUserLoggedIn());
    }

    @Test
    public void aNewAddressCreatesAnAccount() throws Exception {
        Intent next = enterEmail("new@listen.example");
        assertEquals(AccountSetupActivity.class.getName(), next.getComponent().getClassName());

        Activity setup = Robolectric.buildActivity(AccountSetupActivity.class, next).setup().get();
        ((EditText) setup.findViewById(R.id.edtName)).setText("Priya");
        ((EditText) setup.findViewById(R.id.edtAge)).setText("15");
        ((Spinner) setup.findViewById(R.id.spiGender)).setSelection(1);
        ((EditText) setup.findViewById(R.id.edtPassword)).setText("Sunny-Days42");
        CheckBox agree = setup.findViewById(R.id.chkAgree);
        agree.performClick();
        setup.findViewById(R.id.lytButton).performClick();
        assertEquals("You need to be 16 or over", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((EditText) setup.findViewById(R.id.edtAge)).setText("30");
        setup.findViewById(R.id.lytButton).performClick();
        idle(3000);
        finishHiddenWebView(setup);

        Intent main = nextScreen(setup, 10000);
        assertEquals(app().getMainActivityClass().getName(), main.getComponent().getClassName());
        assertNotNull(AppBackend.account("new@listen.example"));
        assertTrue(app().isUserLoggedIn());
    }

    @Test
    public void aForgottenPasswordIsResetAndConfirmed() throws Exception {
        AppBackend.addAccount("sam@listen.example", "secret123", "Sam");
        Activity password = Robolectric.buildActivity(LoginPasswordActivity.class, enterEmail("sam@listen.example")).setup().get();

        password.findViewById(R.id.btnForgotPassword).performClick();
        Intent resetIntent = nextScreen(password, 1000);
        assertEquals(ResetPasswordActivity.class.getName(), resetIntent.getComponent().getClassName());
        Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class, resetIntent).setup().get();
        assertEquals("sam@listen.example", ((EditText) reset.findViewById(R.id.edtEmail)).getText().toString());
        reset.findViewById(R.id.lytButton).performClick();

        Intent success = nextScreen(reset, 10000);
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        assertTrue(AppBackend.resets.contains("sam@listen.example"));
        Activity done = Robolectric.buildActivity(SuccessActivity.class, success).setup().get();
        assertTrue(texts(done.findViewById(R.id.root)).contains(app().getLanguageString("success_reset_password_info")));
    }
}
