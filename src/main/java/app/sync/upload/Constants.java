/*
 * Holds one shared integer constant, DEFAULT, fixed at zero.
 */
package app.sync.upload;

public class Constants {
    public static final int DEFAULT;

    static {
        DEFAULT = 0;
    }
}
