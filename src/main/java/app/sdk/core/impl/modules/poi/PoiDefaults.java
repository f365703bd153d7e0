package app.sdk.core.impl.modules.poi;

/**
 * The id stored for a tile that has no points of interest, so the tile counts as fetched.
 */
public class PoiDefaults {

    public static final String PLACEHOLDER_ID = "placeholder";
}
