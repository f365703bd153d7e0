package com.norrilor.serendipity.api.userdata;

/**
 * Result of a user data export or delete request.
 */
public interface UserDataListener {

    /**
     * @param exportId the export id for an export request, an empty string for a delete request
     */
    void onSuccess(String exportId);

    void onError(UserDataError error, String message);
}
