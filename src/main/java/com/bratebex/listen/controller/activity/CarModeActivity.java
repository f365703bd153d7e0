package com.bratebex.listen.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.AnalyticsManager;

/**
 * A screen for use while driving: the station's name and one large play/stop button; the screen
 * stays on.
 */
public class CarModeActivity extends ListenActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_mode);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (app != null && app.frameworkInitialised)
        {
            AnalyticsManager.getInstance().sendPageView("/carmode/");
            findViewById(R.id.btnClose).setContentDescription(listenApp.getLanguageString("access_misc_close_button"));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((TextView) findViewById(R.id.txtStation)).setText(listenApp.getCurrentStationName());
    }

    @Override
    protected void tint()
    {
        View root = findViewById(R.id.root);
        if (root != null && listenApp != null)
        {
            root.setBackgroundColor(listenApp.getCurrentStationBackgroundColor());
        }
    }

    public void onCloseButtonListener(View view)
    {
        finish();
    }
}
