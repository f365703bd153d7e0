package com.bratebex.listen.controller.activity;

import android.view.View;

import com.bratebex.listen.R;

/**
 * Base of the screens shown over the app (station and episode extras, pop-ups): the screen's root
 * takes the current station's colour.
 */
public class ListenOverlayActivity extends ListenActivity
{
    @Override
    protected void tint()
    {
        super.tint();

        View root = findViewById(R.id.root);
        if (root != null && listenApp != null)
        {
            root.setBackgroundColor(listenApp.getCurrentStationBackgroundColor());
        }
    }
}
