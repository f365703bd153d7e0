package com.bratebex.listen.view;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops images to a circle (Glide's own circle crop).
 */
public class GlideCircleTransformation extends CircleCrop {
}
