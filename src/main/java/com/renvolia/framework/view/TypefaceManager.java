package com.renvolia.framework.view;

import android.graphics.Typeface;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Log;

import java.util.HashMap;

/**
 * Typefaces made from the font files in the app's assets (assets/fonts/NAME), each made once;
 * a font that is missing gives the default typeface.
 */
public class TypefaceManager {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface getTypeface(String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(MainApplication.getInstance().getAssets(), "fonts/" + name);
            } catch (RuntimeException e) {
                Log.e("No font " + name + ": " + e.getMessage());
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(name, typeface);
        }
        return typeface;
    }
}
