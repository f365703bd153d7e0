package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.AnalyticsManager;

/**
 * Asks before an adults-only show opens. Confirming stores the "AgeOver18" setting, so the question
 * is asked once, and returns the show's name ("showName") for the caller to open it.
 */
public class AgeGateActivity extends ListenActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age_gate);

        if (app != null && app.frameworkInitialised)
        {
            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
            setTitle(listenApp.getLanguageString("access_age_gate_page"));
            AnalyticsManager.getInstance().sendPageView("/agegate/");

            String showName = getIntent().getStringExtra("showName");
            ((TextView) findViewById(R.id.txtAgeGateTitle)).setText(listenApp.getLanguageString("age_gate_title"));
            ((TextView) findViewById(R.id.txtAgeGateInfo)).setText(listenApp.getLanguageString("age_gate_info").replace("#SHOW#", showName != null ? showName : ""));
            ((Button) findViewById(R.id.btnAgeConfirm)).setText(listenApp.getLanguageString("age_gate_confirm_button"));
            ((Button) findViewById(R.id.btnAgeCancel)).setText(listenApp.getLanguageString("age_gate_cancel_button"));
        }
    }

    public void onConfirmButtonListener(View view)
    {
        listenApp.settings.set("AgeOver18", true);
        listenApp.settings.save();

        Intent result = new Intent();
        result.putExtra("showName", getIntent().getStringExtra("showName"));
        setResult(RESULT_OK, result);
        finish();
    }

    public void onCancelButtonListener(View view)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void tint()
    {
    }
}
