package com.bratebex.listen.controller.activity;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.SleepDialogFragment;
import com.bratebex.listen.utils.AnalyticsManager;

/**
 * Asks how long to play before stopping (the sleep timer) and sets it.
 */
public class SleepActivity extends ListenActivity implements SleepDialogFragment.SleepDialogListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (app != null && app.frameworkInitialised && savedInstanceState == null)
        {
            SleepDialogFragment dialog = new SleepDialogFragment();
            dialog.init(listenApp.getLanguageString("settings_sleep_timer"), null, true, R.style.ListenDialogTheme);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "SleepDialog");
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, int minutes)
    {
        AnalyticsManager.getInstance().sendEvent("settings", "sleep timer", String.valueOf(minutes), 0L);
        app.setSleepTimer(minutes * 60 * 1000L);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog)
    {
        finish();
    }

    @Override
    protected void tint()
    {
    }
}
