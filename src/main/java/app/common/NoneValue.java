package app.common;

/**
 * The value of a reading that was not taken.
 */
public class NoneValue {

    public static final int NONE = -1;
}
