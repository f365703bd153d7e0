package com.bratebex.listen.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's switch widget; the same view is also handled as a plain SwitchCompat.
 */
public class AimSwitch extends SwitchCompat {

    public AimSwitch(Context context) {
        super(context);
    }

    public AimSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
