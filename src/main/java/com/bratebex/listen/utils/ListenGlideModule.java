package com.bratebex.listen.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module; Glide finds it through com.bumptech.glide.GeneratedAppGlideModuleImpl,
 * which also makes its request managers GlideRequests.
 */
@GlideModule
public final class ListenGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
