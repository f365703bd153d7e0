package com.norrilor.serendipity.internal.cvcql.profile;

/**
 * Whether the user belongs to a profile: yes, no, or not known yet. Stored as 1, 0 and -1.
 */
public enum ProfileTrilean {
    TRUE,
    FALSE,
    INDETERMINATE;

    public static ProfileTrilean getProfileTrilean(int value) {
        return value == 1 ? TRUE : value == 0 ? FALSE : INDETERMINATE;
    }

    public static int getProfileTrilean(ProfileTrilean trilean) {
        return TRUE.equals(trilean) ? 1 : FALSE.equals(trilean) ? 0 : -1;
    }
}
