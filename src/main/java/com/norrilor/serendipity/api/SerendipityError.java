package com.norrilor.serendipity.api;

/**
 * Reasons a call on the public API is refused; handed to {@link SerendipityListener#onError}.
 */
public enum SerendipityError {
    NOT_INITIALISED,
    USER_DID_NOT_CONSENT
}
