package com.bratebex.listen.utils;

import androidx.mediarouter.app.MediaRouteDialogFactory;

/**
 * The cast button's dialogs (choose a device, control the cast); they take the activity's theme.
 */
public class ThemeableMediaRouteDialogFactory extends MediaRouteDialogFactory {
}
