package com.bratebex.listen.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.listen.R;

/**
 * Confirms an account step (a password reset sent) with the text passed as "successInfo"; its
 * button goes back to where the user came from.
 */
public class SuccessActivity extends ListenActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);

        if (app != null && app.frameworkInitialised)
        {
            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
            ((TextView) findViewById(R.id.txtSuccessInfo)).setText(getIntent().getStringExtra("successInfo"));
            ((Button) findViewById(R.id.btnSuccess)).setText(listenApp.getLanguageString("ok"));
        }
    }

    public void onContinueButtonListener(View view)
    {
        finish();
    }

    @Override
    protected void tint()
    {
    }
}
