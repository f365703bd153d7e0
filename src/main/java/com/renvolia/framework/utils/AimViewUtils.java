/*
 * Static helpers for views and drawables: colour parsing with a cache, tints and colour filters,
 * pressed-state selectors and ripples, bitmap masking and conversion, screen size lookup, hit
 * testing and the media-route button icon. Two pieces of static state are shared across calls:
 * colorMap caches parsed colour strings, and the screen width and height fields keep the first
 * display size read. Below API 21 the ripple builders fall back to the selector builders, and
 * getColorDrawableFromColor(String) goes through parseColor and its cache.
 */
package com.renvolia.framework.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class AimViewUtils {

    /**
     * Maps a colour string to its parsed ARGB value; parseColor fills it and only cleanUp empties
     * it, and it holds only strings that parsed.
     */
    private static HashMap<String, Integer> colorMap = new HashMap<>();
    /**
     * Zero means not yet read; once a size is stored it is returned for the rest of the process,
     * since cleanUp does not reset these fields.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    public static void cleanUp() {
        if (colorMap != null)
            colorMap.clear();
    }

    /**
     * DrawableCompat.wrap can return a different object from the one passed in, so callers must
     * use the returned drawable for the tint to show.
     */
    public static Drawable setTint(Drawable subjectDrawable, int color) {
        Drawable wrapDrawable = DrawableCompat.wrap(subjectDrawable);
        DrawableCompat.setTint(wrapDrawable, color);
        return wrapDrawable;
    }

    public static Drawable colorDrawable(int theColor, Drawable theDrawable) {
        if (theDrawable == null) return null;
        else {
            // mutate() gives this drawable its own state, so the filter does not spread to other
            // drawables loaded from the same resource; SRC_ATOP paints the colour over the
            // drawable's pixels while keeping their transparency.
            theDrawable.mutate().setColorFilter(new PorterDuffColorFilter(theColor, PorterDuff.Mode.SRC_ATOP));
            return theDrawable;
        }
    }

    public static Drawable colorDrawable(int theColor, int theAlpha, Drawable theDrawable) {
        if (theDrawable == null) { return null; }
        else {
            // Unlike the two-argument form, the filter and the alpha (0 to 255) are set on the
            // given drawable without calling mutate().
            theDrawable.setColorFilter(new PorterDuffColorFilter(theColor, PorterDuff.Mode.SRC_ATOP));
            theDrawable.setAlpha(theAlpha);
            return theDrawable;
        }
    }

    public static int dpToPx(int dp) {
        // Uses the system display density rather than a context's, and the cast truncates: 10 dp
        // at density 2.625 is 26.25, returned as 26.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public static int getScreenHeight(Context ctx) {
        if (screenHeight == 0) {
            Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
        }
        return screenHeight;
    }

    public static int getScreenWidth(Context ctx) {
        if (screenWidth == 0) {
            Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }
        return screenWidth;
    }

    /**
     * Null and unparseable strings both give opaque black. A failed parse is not cached, so the
     * same bad string is parsed and logged again on every call; a successful result comes from
     * colorMap after its first call.
     */
    public static int parseColor(String s) {
        Integer color = Color.BLACK;
        if (s == null) { return color; }
        else {
            color = colorMap.get(s);
            if (color == null) {

                try {
                    color = Color.parseColor(s);
                    colorMap.put(s, color);
                }
                catch (IllegalArgumentException e) {
                    Log.w("Could not parse color: " + s);
                    color = Color.BLACK;
                }
            }

            return color;
        }
    }

    public static Drawable getColorRippleDrawable(int regularColor, int pressedColor, float alpha) {
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and above the ripple colour comes from getPressedColorSelector and the
            // content is a plain colour drawable. A white mask is added only when regularColor is
            // 0 (fully transparent).
            RippleDrawable drawable = new RippleDrawable(getPressedColorSelector(regularColor, pressedColor), getColorDrawableFromColor(regularColor), regularColor == 0 ? new ColorDrawable(0xffffffff) : null);
            // Alpha is tripled before it is mapped to 0–255: alpha 0.2 gives 3 × 0.2 × 255 = 153.
            drawable.setAlpha((int) (3.0f * alpha * 255));
            return drawable;
        }
        return makeSelector(regularColor, pressedColor, alpha);
    }

    public static Drawable getRippleDrawable(Drawable current, Drawable pressedAlpha, int regularColor, int pressedColor, float alpha) {
        if (Build.VERSION.SDK_INT >= 21) {
            RippleDrawable drawable = new RippleDrawable(getPressedColorSelector(regularColor, pressedColor), current, regularColor == 0 ? new ColorDrawable(0xffffffff) : null);
            drawable.setAlpha((int) (3.0f * alpha * 255));
            return drawable;
        }
        // The fallback selector uses the caller's two drawables; the colours and alpha are not
        // used on this path.
        return makeSelector(current, pressedAlpha);
    }

    public static StateListDrawable makeSelector(int current, int pressed, float alpha) {
        ColorDrawable colorDrawable = new ColorDrawable(current);
        // The pressed colour keeps its RGB bits and takes its alpha byte from the alpha argument:
        // pressed 0xFF112233 with alpha 0.5 gives 127 = 0x7F, so 0x7F112233.
        ColorDrawable pressedColorDrawable = new ColorDrawable((pressed & 0xffffff) | ((char) (int) (alpha * 255) << 24));

        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so pressed and focused are
        // listed first and the empty set, which matches any state, must come last as the default.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedColorDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressedColorDrawable);
        stateListDrawable.addState(new int[]{}, colorDrawable);

        return stateListDrawable;
    }

    public static StateListDrawable makeSelector(Drawable current, Drawable pressed) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressed);
        stateListDrawable.addState(new int[]{}, current);

        return stateListDrawable;
    }

    /**
     * The single entry has an empty state set, which matches every state, so the list resolves to
     * pressedColor whatever the view's state.
     */
    public static ColorStateList getPressedColorSelector(int normalColor, int pressedColor) {
        return new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        pressedColor
                }
        );
    }

    public static ColorDrawable getColorDrawableFromColor(int color) {
        return new ColorDrawable(color);
    }

    public static ColorDrawable getColorDrawableFromColor(String theColor) {
        int color = parseColor(theColor);
        return new ColorDrawable(color);
    }

    /**
     * The output has the mask's size. The original is drawn at the origin, then the mask with
     * DST_IN, which keeps each drawn pixel scaled by the mask's alpha, so the image shows only
     * where the mask is opaque and anything outside the mask's bounds is cut off.
     */
    public static Bitmap applyMaskToDrawable(Resources res, int resource, int maskResource) {
        final Bitmap originalBitmap = BitmapFactory.decodeResource(res, resource);
        final Bitmap maskBitmap = BitmapFactory.decodeResource(res, maskResource);

        final Bitmap resultBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas mCanvas = new Canvas(resultBitmap);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        mCanvas.drawBitmap(originalBitmap, 0, 0, null);
        mCanvas.drawBitmap(maskBitmap, 0, 0, paint);
        paint.setXfermode(null);

        return resultBitmap;
    }

    public static Bitmap alphaToBlack(Bitmap bmp) {
        // Works on a mutable ARGB_8888 copy, so the input bitmap is left unchanged.
        Bitmap image = bmp.copy(Bitmap.Config.ARGB_8888, true);

        // Turn translucent pixels into opaque black.
        for (int i = 0; i < image.getHeight(); i++) {
            for (int j = 0; j < image.getWidth(); j++) {
                image.getPixel(j, i);
                // Only the alpha byte is compared, so any pixel that is not fully opaque is changed.
                if (Color.alpha(image.getPixel(j, i)) < 0xFF) {
                    // For example 0x80FF0000 (alpha 0x80) and a fully transparent 0x00000000 both
                    // become 0xFF000000, while opaque 0xFFFF0000 stays red.
                    image.setPixel(j, i, 0xFF000000);
                }
            }
        }

        return image;
    }


    /**
     * The drawable must not be null. A BitmapDrawable's own bitmap is returned rather than a copy,
     * so changes to the result show in the drawable; any other drawable is drawn into a new
     * ARGB_8888 bitmap at its intrinsic size, or 1x1 when it has none, as with a ColorDrawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            if (((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        Bitmap bitmap = null;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // This changes the passed drawable's bounds to the bitmap size, and they stay that way
        // after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    public static void colorStateListDrawable(StateListDrawable stateListDrawable, int state, Integer theColor) {
        try {
            // state is an index into the drawable's states, not a state attribute. The method is
            // looked up by reflection, and a lookup or call failure is printed and otherwise
            // ignored. theColor is unboxed, so it must not be null.
            Method stateDrawableGetter = StateListDrawable.class.getMethod("getStateDrawable", Integer.TYPE);
            Drawable stateDrwbl = (Drawable) stateDrawableGetter.invoke(stateListDrawable, state);
            // colorDrawable sets the filter on the drawable object fetched from the list.
            stateDrwbl = AimViewUtils.colorDrawable(theColor, stateDrwbl);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    public static boolean hitTest(View v, int x, int y) {
        // Translation is rounded by adding 0.5 and truncating: 2.6 gives 3, but -2.6 gives -2.1,
        // which truncates to -2.
        final int tx = (int) (v.getTranslationX() + 0.5f);
        final int ty = (int) (v.getTranslationY() + 0.5f);
        // These bounds are in the parent's coordinates, so x and y must be too. All edges are
        // inclusive: for left 10 and right 110, x = 110 still counts as a hit.
        final int leftBorder = v.getLeft() + tx;
        final int rightBorder = v.getRight() + tx;
        final int topBorder = v.getTop() + ty;
        final int bottomBorder = v.getBottom() + ty;

        if (x >= leftBorder && x <= rightBorder && y >= topBorder && y <= bottomBorder)
            return true;
        return false;
    }

    /*
     * The drawable used by media router buttons.
     */
    public static Drawable getMediaRouteButtonDrawable(Context context) {
        TypedArray styledAttributes;
        Drawable mediaRouteButtonDrawable;

        // Wrapping the context in the MediaRouter theme makes the button style attributes resolve
        // against that theme.
        final Context wrapper = new ContextThemeWrapper(context, R.style.Theme_MediaRouter);
        styledAttributes = wrapper.obtainStyledAttributes(null, R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0);
        mediaRouteButtonDrawable = styledAttributes.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The TypedArray must be recycled once read; the drawable obtained before that stays
        // usable. The result is null if the attribute holds no drawable.
        styledAttributes.recycle();

        return mediaRouteButtonDrawable;
    }
}
