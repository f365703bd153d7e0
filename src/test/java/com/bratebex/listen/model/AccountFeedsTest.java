package com.bratebex.listen.model;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.AppTestSupport.load;
import static com.bratebex.listen.AppTestSupport.signIn;
import static com.bratebex.listen.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratebex.listen.utils.APIManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localserver.AppBackend;
import localserver.LocalServer;
import okhttp3.FormBody;

/**
 * The account jobs as the screens run them: the same feeds, URLs and forms, against the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFeedsTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Before
    public void setUp() throws Exception {
        AppBackend.reset();
        start();
    }

    /** Posts a form the way the register and login screens do, on an init-style feed. */
    private static InitFeed post(String url, FormBody.Builder form) throws InterruptedException {
        InitFeed feed = new InitFeed();
        APIManager.setDefaultPostValues(null, form);
        feed.setUpdateInterval(-1);
        feed.setMaxLoadErrors(0);
        feed.setUrl(url);
        feed.setPostData(form.build());
        load(feed, feed::startFeed);
        return feed;
    }

    @Test
    public void registeringCreatesTheAccountAndSignsIn() throws Exception {
        InitFeed register = post(APIManager.getRegisterUrl(), new FormBody.Builder().add("fullname", "Robin Park")
                .add("email", "robin@example.org").add("gender", "woman").add("age", "34").add("password", "secret12"));

        assertFalse(register.error);
        assertEquals(String.valueOf(AppBackend.account("robin@example.org").id), register.getUserId());
        assertNotNull(app().getAuthorizationToken());

        InitFeed again = post(APIManager.getRegisterUrl(), new FormBody.Builder().add("fullname", "Robin Park")
                .add("email", "robin@example.org").add("password", "secret12"));
        assertTrue(again.error);
        assertTrue(again.toastMessage.contains("already an account"));
    }

    @Test
    public void loginChecksTheAddressThenThePassword() throws Exception {
        AppBackend.addAccount("sam@example.org", "letmein1", "Sam Lee");

        VerifyFeed verify = new VerifyFeed();
        verify.setUpdateInterval(-1);
        verify.setUrl(APIManager.getVerifyUrl("sam@example.org"));
        assertEquals(Boolean.TRUE, load(verify, verify::startFeed));
        verify.setUrl(APIManager.getVerifyUrl("nobody@example.org"));
        assertEquals(Boolean.FALSE, load(verify, verify::startFeed));

        InitFeed wrong = post(APIManager.getLoginUrl(), new FormBody.Builder().add("email", "sam@example.org").add("password", "nope"));
        assertTrue(wrong.error);
        assertNull(app().getAuthorizationToken());

        InitFeed login = post(APIManager.getLoginUrl(), new FormBody.Builder().add("email", "sam@example.org").add("password", "letmein1"));
        assertFalse(login.error);
        assertTrue(login.isUserLoggedIn());
        assertNotNull(app().getAuthorizationToken());
    }

    @Test
    public void resetSendsTheLinkToAKnownAddressOnly() throws Exception {
        AppBackend.addAccount("kim@example.org", "password1", "Kim Ode");

        app().initFeed.setUrl(APIManager.getResetUrl("kim@example.org"));
        load(app().initFeed, app().initFeed::startFeed);
        assertFalse(app().initFeed.error);
        assertTrue(app().initFeed.toastMessage.contains("kim@example.org"));
        assertEquals("kim@example.org", AppBackend.resets.get(0));

        app().initFeed.setUrl(APIManager.getResetUrl("who@example.org"));
        load(app().initFeed, app().initFeed::startFeed);
        assertTrue(app().initFeed.error);
        assertEquals(1, AppBackend.resets.size());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        signIn("jo@example.org", "password1");
        String token = app().getAuthorizationToken();

        LogoutFeed logout = new LogoutFeed();
        logout.setUpdateInterval(-1);
        logout.setUrl(APIManager.getLogoutUrl(token));
        load(logout, logout::startFeed);

        assertTrue(logout.loggedOut);
        assertNull(app().getAuthorizationToken());
        app().setAuthorizationInfo(token, null, 0);
        load(logout, logout::startFeed);
        assertTrue(logout.error);
    }

    @Test
    public void aWebSessionSignsTheAppIn() throws Exception {
        AppBackend.Account account = AppBackend.addAccount("ali@example.org", "password1", "Ali Ray");
        String web = AppBackend.newSession(account);

        LoginMakeTokenFeed sso = new LoginMakeTokenFeed();
        sso.setUpdateInterval(-1);
        sso.setUrl(APIManager.getMakeTokenUrl(web));
        load(sso, sso::startFeed);
        assertTrue(sso.isSuccess());
        assertNotNull(app().getAuthorizationToken());
        assertNotEquals(web, app().getAuthorizationToken());

        sso.setUrl(APIManager.getMakeTokenUrl("made-up"));
        load(sso, sso::startFeed);
        assertFalse(sso.isSuccess());
    }

    @Test
    public void aSignedInUserIsNotPremiumUntilPaid() throws Exception {
        AppBackend.Account account = signIn("pat@example.org", "password1");

        load(app().initFeed, () -> app().startInitFeed((o, data) -> { }));
        assertTrue(app().isUserLoggedIn());
        assertEquals("inactive", app().initFeed.getUserPremiumStatus().state);
        assertFalse(app().isUserPremium());

        account.premiumState = "active";
        load(app().initFeed, () -> app().startInitFeed((o, data) -> { }));
        assertTrue(app().isUserPremium());
    }
}
