package app.common;

/**
 * Build-time levels read by the SDK's diagnostics.
 */
public class BuildConstants {

    public static final int BUILD_NUMBER = 1;
    public static final int DEBUG_FLAG = 0;
    public static final int DEBUG_LEVEL = 0;
    public static final int VERSION_CODE = 1;
}
