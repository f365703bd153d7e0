package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.model.welredor.WelredorManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

import java.util.Observable;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Second login step for an address that has an account ("email"): the password is posted to the
 * login URL. A user id in the answer logs the user in: the app's data is loaded again for the user
 * and the main screen (or the video event flow) opens. The forgotten password link opens the reset.
 */
public class LoginPasswordActivity extends ListenActivity
{
    private static final int MIN_PASSWORD_LENGTH = 6;

    private final InitFeed loginFeed = new InitFeed();

    private String email;
    private EditText edtPassword;
    private CardView btnLogin;
    private boolean showPassword = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_password);

        if (app != null && app.frameworkInitialised)
        {
            email = getIntent().getStringExtra("email");

            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
            setTitle(listenApp.getLanguageString("access_login_password_page"));
            AnalyticsManager.getInstance().sendPageView("/login/password/");

            findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));
            ((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("login_password_header"));
            ((TextView) findViewById(R.id.txtLoginPasswordInfo)).setText(listenApp.getLanguageString("login_password_info").replace("#EMAIL#", email != null ? email : ""));
            ((TextView) findViewById(R.id.txtPassword)).setText(listenApp.getLanguageString("create_account_password_label"));

            edtPassword = findViewById(R.id.edtPassword);
            edtPassword.setContentDescription(listenApp.getLanguageString("access_account_setup_password_edit"));
            edtPassword.addTextChangedListener(textWatcher);
            edtPassword.setOnEditorActionListener(actionListener);
            showPassword(false);

            btnLogin = findViewById(R.id.btnLogin);
            btnLogin.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
            ((TextView) findViewById(R.id.txtButtonTitle)).setText(listenApp.getLanguageString("login_password_button"));
            ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
            findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("login_password_button", "access_suffix_button"));
            findViewById(R.id.lytButton).setOnClickListener(onLoginButtonListener);

            ((Button) findViewById(R.id.btnForgotPassword)).setText(listenApp.getLanguageString("login_forgot_password_button"));
        }
    }

    @Override
    protected void tint()
    {
    }

    public void onBackButtonListener(View view)
    {
        finish();
    }

    public void onForgotPasswordButtonListener(View view)
    {
        Intent intent = new Intent(thisActivity, ResetPasswordActivity.class);
        intent.putExtra("email", email);
        startActivity(intent);
    }

    public void onCheckButtonListener(View view)
    {
        showPassword(!showPassword);
    }

    private void showPassword(boolean show)
    {
        showPassword = show;
        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | (show ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
        edtPassword.setSelection(edtPassword.getText().length());

        ImageButton btnCheck = findViewById(R.id.btnCheck);
        btnCheck.setImageResource(show ? R.drawable.password_hide : R.drawable.password_show);
        btnCheck.setContentDescription(listenApp.getLanguageString(show ? "access_login_hide_password_button" : "access_login_show_password_button"));
    }

    private final TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            boolean enabled = s.length() >= MIN_PASSWORD_LENGTH;
            btnLogin.setCardBackgroundColor(getResources().getColor(enabled ? R.color.onboarding_button_enabled : R.color.onboarding_button_disabled));
            ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(enabled ? listenApp.getAppColor() : listenApp.getAppSemiColor());
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    private final TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                onLoginButtonListener.onClick(null);
                return true;
            }
            return false;
        }
    };

    private final View.OnClickListener onLoginButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            String password = edtPassword.getText().toString();
            if (password.length() < MIN_PASSWORD_LENGTH)
            {
                Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_create_password_minimum"), Toast.LENGTH_SHORT).show();
                return;
            }

            RequestBody postData = new FormBody.Builder()
                    .add("email", email)
                    .add("password", password)
                    .add("appid", APIManager.getAppId())
                    .build();

            loginFeed.stopFeed();
            loginFeed.deleteObservers();
            loginFeed.addObserver(thisActivity);
            loginFeed.setUpdateInterval(-1);
            loginFeed.setMaxLoadErrors(0);
            loginFeed.setUrl(APIManager.getLoginUrl());
            loginFeed.setPostData(postData);
            loginFeed.startFeed();
        }
    };

    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);

        if (observable == loginFeed)
        {
            loginFeed.stopFeed();
            loginFeed.deleteObservers();

            final String userId = loginFeed.getUserId();
            if (loginFeed.error || userId == null || userId.equals("-1"))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(thisActivity, loginFeed.toastMessage, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            app.settings.set("userIdv9", userId);
            app.settings.save();

            AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(userId);
            SerendipityManager.getInstance().sendAnalytics();
            RevenueCatManager.getInstance().login(userId, listenApp.initFeed.getBrandCode());

            // The app's data again, now for the logged in user
            listenApp.initFeed.stopFeed();
            listenApp.initFeed.addObserver(thisActivity);
            listenApp.initFeed.setUpdateInterval(-1);
            listenApp.initFeed.setMaxLoadErrors(0);
            listenApp.initFeed.setUrl(APIManager.getInitUrl(app.currentLocation, userId, DeepLinkManager.getInstance().getUniversalLinkId()));
            listenApp.initFeed.startFeed();

            SubscriptionsManager.getInstance().startSubscriptionsFeed();
            BookmarkManager.getInstance().startSubscriptionsFeed();
            ListeningManager.getInstance().startSubscriptionsFeed();
        }
        else if (observable == listenApp.initFeed)
        {
            Log.d("LOGIN observable == listenApp.initFeed");
            listenApp.initFeed.deleteObserver(this);
            // the init feed now holds the user's id, which the profile's address takes
            WelredorManager.getInstance().startUserFeed();
            AnalyticsManager.getInstance().sendEvent("login", "logged in", null, 0L);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    loadHiddenWebView(); // continues in onHiddenWebViewLoaded
                    if (listenApp.getAuthorizationToken() == null)
                    {
                        onHiddenWebViewLoaded();
                    }
                }
            });
        }
    }

    /**
     * The web session is made; the user goes on to the main screen (or the video event flow), the
     * login screens close and the current station is set up again for the user.
     */
    @Override
    public void onHiddenWebViewLoaded()
    {
        boolean eventFlow = getIntent().getBooleanExtra("showEventFlow", false);
        Intent intent = new Intent(thisActivity, eventFlow ? VideoEventActivity.class : listenApp.getMainActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        if (getIntent().getBooleanExtra("linkAlexa", false))
        {
            startActivity(AlexaAccountManager.getInstance().getAlexaAppToAppIntent(this));
        }

        try
        {
            if (listenApp.currentStation != null)
            {
                boolean hq = StationManager.getInstance().isHq();
                StationManager.getInstance().setCurrentStation(listenApp.initFeed.getRootStationByName(listenApp.currentStation.getRootAttribute("name")));
                boolean playing = listenApp.isPlaying();
                if (playing) stopStreaming();
                listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), hq, true);
                if (playing) startStreaming();
            }
        }
        catch (Exception e)
        {
            Log.e("LOGIN Exception: " + e.getMessage());
        }

        // The login screens behind the main screen close; the video event screen stays open
        if (eventFlow)
            finish();
        else
            sendBroadcast(new Intent("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK"));
    }
}
