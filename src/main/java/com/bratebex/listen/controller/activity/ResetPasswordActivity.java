/*
 * Lets a user request a password reset by email. The address field can be pre-filled from the
 * email extra, and the button is recoloured as the text becomes or stops being a valid address.
 * The button or the keyboard's send action builds a reset URL through APIManager and runs it on
 * the shared listenApp.initFeed. startFeeds subscribes this activity to that feed before starting
 * it; update, called when the feed notifies, stops it, removes its observers and, on the UI
 * thread, either opens SuccessActivity or shows the feed's toast message.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

public class ResetPasswordActivity extends ListenActivity
{
    /**
     * Its text is the address passed to APIManager.getResetUrl when a reset is sent.
     */
    private EditText edtEmail;
    /**
     * Only its background colour changes with input validity; the click listener is attached to
     * lytButton.
     */
    private CardView btnResetPassword;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        if(app != null && app.frameworkInitialised)
        {
            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

            setTitle(listenApp.getLanguageString("access_reset_password_page"));

            AnalyticsManager.getInstance().sendPageView("/login/password/forgot/");

            ImageButton btnBack = findViewById(R.id.btnBack);
            btnBack.setContentDescription(listenApp.getLanguageString("access_misc_back_button"));

            edtEmail = findViewById(R.id.edtEmail);
            edtEmail.setOnEditorActionListener(actionListener);
            // Set before textWatcher is added below, so this pre-filled value does not run the
            // colour update.
            edtEmail.setText(getIntent().getStringExtra("email"));
            edtEmail.setContentDescription(listenApp.getLanguageString("access_reset_password_email_edit"));
            edtEmail.addTextChangedListener(textWatcher);

            btnResetPassword = findViewById(R.id.btnResetPassword);
            findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("reset_password_button", "access_suffix_button"));

            ((TextView)findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("reset_password_header"));
            ((TextView)findViewById(R.id.txtResetPasswordInfo)).setText(listenApp.getLanguageString("reset_password_info"));
            ((TextView)findViewById(R.id.txtEmail)).setText(listenApp.getLanguageString("login_email_label"));
            ((TextView)findViewById(R.id.txtButtonTitle)).setText(listenApp.getLanguageString("reset_password_button"));

            findViewById(R.id.lytButton).setOnClickListener(onResetPasswordButtonListener);

            // Errors while setting this description are swallowed so onCreate completes.
            try
            {
                findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));
            } catch (Exception e)
            {

            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Replaces the base tint with only a debug log, so this screen keeps the colours set in
     * onCreate and by the text watcher.
     */
    @Override
    protected void tint()
    {
        Log.d("tint()");
    }

    public void onBackButtonListener(View view)
    {
        finish();
    }

    public View.OnClickListener onResetPasswordButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Sends whatever text the field holds; APIManager builds the reset URL from it.
            startFeeds(APIManager.getResetUrl(edtEmail.getText().toString()));
        }
    };

    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
            // btnResetPassword is only assigned inside onCreate's initialised branch, hence the
            // null check.
            if(btnResetPassword != null)
            {
                // enable reset button
                if(Patterns.EMAIL_ADDRESS.matcher(charSequence).matches())
                {
                    btnResetPassword.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
                    ((TextView)findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
                }
                // disable reset button
                else
                {
                    btnResetPassword.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
                    ((TextView)findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable)
        {

        }
    };

    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent)
        {
            boolean handled = false;

            // Only the send action submits, reusing the button listener with a null view; other
            // actions return false so the system handles them.
            if(action == EditorInfo.IME_ACTION_SEND)
            {
                onResetPasswordButtonListener.onClick(null);
                handled = true;
            }

            return handled;
        }
    };

    /**
     * The base class sees every notification; only initFeed results are handled here.
     */
    public void update(Observable observable, Object obj)
    {
        super.update(observable, obj);

        if(observable == listenApp.initFeed)
        {
            // The feed is stopped and all observers removed before the result is shown, so this
            // activity receives no further notifications from it.
            listenApp.initFeed.stopFeed();
            listenApp.initFeed.deleteObservers();

            // Feed notifications may arrive off the main thread, so the toasts and navigation are
            // posted to the UI thread.
            thisActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(listenApp.initFeed.error == false)
                    {
                        AnalyticsManager.getInstance().sendEvent("login", "forgot password", null, 0L);

                        Toast.makeText(thisActivity, "Password reset. Check your email for a new password.", Toast.LENGTH_LONG).show();
                        // On success, SuccessActivity receives the localised info text to show.
                        Intent intent = new Intent(thisActivity, SuccessActivity.class);
                        intent.putExtra("successInfo", listenApp.getLanguageString("success_reset_password_info"));
                        startActivity(intent);
                    }
                    else
                        Toast.makeText(thisActivity, listenApp.initFeed.toastMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void startFeeds(String url)
    {
        // Any run in progress is stopped before the shared feed is configured for this request.
        listenApp.initFeed.stopFeed();
        listenApp.initFeed.addObserver(thisActivity);
        // An update interval of -1 and a maximum of 0 load errors are set for this request before
        // the URL is set and the feed started.
        listenApp.initFeed.setUpdateInterval(-1);
        listenApp.initFeed.setMaxLoadErrors(0);

        listenApp.initFeed.setUrl(url);

        listenApp.initFeed.startFeed();
    }
}
