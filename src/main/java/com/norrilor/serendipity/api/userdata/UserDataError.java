package com.norrilor.serendipity.api.userdata;

/**
 * Reasons a user data export or delete request fails.
 */
public enum UserDataError {
    NOT_INITIALISED,
    NETWORK_ERROR
}
