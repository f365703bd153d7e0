package com.renvolia.framework.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The framework's button, used in the app's layouts.
 */
public class AimButton extends AppCompatButton {

    public AimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
