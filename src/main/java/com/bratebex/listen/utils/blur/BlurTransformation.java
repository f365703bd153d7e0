package com.bratebex.listen.utils.blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.ImageUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that blurs an image: it is scaled down by "sampling", then blurred with the
 * given radius.
 */
public class BlurTransformation extends BitmapTransformation {

    private static final String ID = "com.bratebex.listen.utils.blur.BlurTransformation";

    private final int radius;
    private final int sampling;

    public BlurTransformation(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = Math.max(1, toTransform.getWidth() / sampling);
        int height = Math.max(1, toTransform.getHeight() / sampling);
        Bitmap scaled = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        canvas.scale(1f / sampling, 1f / sampling);
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        Bitmap blurred = ImageUtils.blurBitmap(scaled, radius, ListenMainApplication.getInstance());
        pool.put(scaled);
        return blurred;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius && ((BlurTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius * 1000 + sampling * 10;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius + sampling).getBytes(Charset.forName("UTF-8")));
    }
}
