package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.AppTestSupport.nextScreen;
import static com.bratebex.listen.AppTestSupport.start;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.texts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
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
import com.bratebex.listen.model.welredor.WelredorManager;
import com.welredor.android.Welredor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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

    /** Sam logs in from the first start with email, then password; the screen after the login is returned. */
    private Intent logInAsSam() throws Exception {
        Intent next = enterEmail("sam@listen.example");
        assertEquals(LoginPasswordActivity.class.getName(), next.getComponent().getClassName());

        Activity password = Robolectric.buildActivity(LoginPasswordActivity.class, next).setup().get();
        ((EditText) password.findViewById(R.id.edtPassword)).setText("secret123");
        password.findViewById(R.id.lytButton).performClick();
        idle(3000);
        finishHiddenWebView(password);

        return nextScreen(password, 10000);
    }

    @Test
    public void anExistingUserLogsInWithEmailThenPassword() throws Exception {
        AppBackend.Account account = AppBackend.addAccount("sam@listen.example", "secret123", "Sam");

        Intent main = logInAsSam();
        assertEquals(app().getMainActivityClass().getName(), main.getComponent().getClassName());
        assertTrue(app().isUserLoggedIn());
        assertEquals(String.valueOf(account.id), app().settings.getString("userIdv9"));
    }

    /** The aliases the audience analytics client identifies the user by, once the client is made. */
    private static String welredorIdentity() {
        try {
            Field client = WelredorManager.class.getDeclaredField("welredor");
            Field identity = Welredor.class.getDeclaredField("identity");
            client.setAccessible(true);
            identity.setAccessible(true);
            Object welredor = client.get(WelredorManager.getInstance());
            return welredor == null ? null : String.valueOf(identity.get(welredor));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSignedInUserIsIdentifiedByTheirProfileAfterTheLoginAndAtTheNextStart() throws Exception {
        AppBackend.Account account = AppBackend.addAccount("sam@listen.example", "secret123", "Sam");
        account.premiumState = "active";
        account.age = "29";
        String aliases = "[internal=" + account.id + ", email_sha256=" + AppBackend.sha256("sam@listen.example") + "]";
        app().settings.set("RequestedLocationPermission", true);
        ShadowLog.clear();

        Intent next = logInAsSam();
        waitFor("the profile's aliases", () -> aliases.equals(welredorIdentity()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        EpisodeAndExtrasTest.playStation(main, "Aurora Chill");
        idle(500);
        app().stopStreaming();
        List<String> tracked = ShadowLog.getLogsForTag("WelredorManager").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("userEventProperties") || msg.equals("setIdentity()")).collect(Collectors.toList());
        assertEquals(2, tracked.size());
        assertTrue(tracked.get(1), tracked.get(1).contains("age=29, gender=") && tracked.get(1).contains("is_premium=true"));

        // the next start, in a new process with the stored session
        ShadowLog.clear();
        app().settings.load(app(), app().getString(R.string.app_name));
        app().frameworkInitialised = false;
        assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
        waitFor("the profile's aliases", () -> aliases.equals(welredorIdentity()));
        idle(1000);
        assertEquals(1, ShadowLog.getLogsForTag("WelredorManager").stream().filter(log -> log.msg.equals("setIdentity()")).count());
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
        waitFor("the new account's aliases", () -> String.valueOf(welredorIdentity()).startsWith("[internal=" + AppBackend.account("new@listen.example").id + ","));
    }

    @Test
    public void aTypedCustomGenderIsSentWithTheNewAccount() throws Exception {
        Activity setup = Robolectric.buildActivity(AccountSetupActivity.class, enterEmail("kai@listen.example")).setup().get();
        ((EditText) setup.findViewById(R.id.edtName)).setText("Kai");
        ((EditText) setup.findViewById(R.id.edtAge)).setText("30");
        ((Spinner) setup.findViewById(R.id.spiGender)).setSelection(4);
        ((EditText) setup.findViewById(R.id.edtGenderCustom)).setText("Genderfluid");
        ((EditText) setup.findViewById(R.id.edtPassword)).setText("Sunny-Days42");
        ((CheckBox) setup.findViewById(R.id.chkAgree)).performClick();
        setup.findViewById(R.id.lytButton).performClick();
        waitFor("the new account", () -> AppBackend.account("kai@listen.example") != null);
        assertEquals("Genderfluid", AppBackend.account("kai@listen.example").gender);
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
