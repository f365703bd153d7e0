package com.bratebex.listen.utils;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API: request managers are GlideRequests, made by the generated
 * module's factory.
 */
public final class GlideApp {

    private GlideApp() {
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
