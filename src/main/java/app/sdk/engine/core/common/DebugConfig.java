package app.sdk.engine.core.common;

/**
 * Log level of the SDK's diagnostics; 0 logs nothing.
 */
public class DebugConfig {

    public static int level = 0;
}
