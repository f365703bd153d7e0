package app.profile;

/**
 * Container class for profile related constants
 */
public class ProfileDefaults {

    /**
     * Shared default for profile values, set to zero.
     */
    public static final int DEFAULT_VALUE = 0;
}
