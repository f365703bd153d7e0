/*
 * Handles the response to a token request. handleHeaders copies the authorization token, warning
 * and expiry from the response headers into the application. parseData decodes the JSON body into
 * a success flag and an error message, then notifies observers with that result or with the parse
 * exception. isSuccess and getErrorMessage read the last result parsed.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.Headers;

public class LoginMakeTokenFeed extends Feed {

    /**
     * Null until a body parses; a failed parse leaves the previous result in place, because
     * fromJson throws before the assignment.
     */
    private MakeTokenResult result;
    private Gson gson;

    @Override
    public void handleHeaders(Headers extraHeaders) {
        Log.d("AUTH handleHeaders() - MakeTokenFeed");
        if (extraHeaders != null) {
            Log.d("AUTH headers: " + extraHeaders.names());
            String authorizationToken = null;
            String warning = null;
            // Stays 0 when the expiry header is missing or not a valid long.
            long authorizationExpiry = 0;

            if (extraHeaders.get("X-Authorization") != null) {
                authorizationToken = extraHeaders.get("X-Authorization");
            }
            if (extraHeaders.get("X-Warning") != null) {
                warning = extraHeaders.get("X-Warning");
            }
            if (extraHeaders.get("X-Authorization-Expiry") != null) {
                try {
                    authorizationExpiry = Long.parseLong(extraHeaders.get("X-Authorization-Expiry"));
                } catch (Exception e) {
                    //
                }
            }

            // Runs whenever headers are present, passing null or 0 for each header that is
            // missing.
            ListenMainApplication.getInstance().setAuthorizationInfo(authorizationToken, warning, authorizationExpiry);
        }
    }

    @Override
    public void parseData(InputStream is) {
        gson = new Gson();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            result = gson.fromJson(reader, MakeTokenResult.class);
            Log.d("AUTH success: " + result.success);
            Log.d("AUTH error: " + result.error);
        } catch (JsonSyntaxException e) {
            // Observers receive the JsonSyntaxException object instead of a MakeTokenResult, so
            // they must check its type.
            setChanged();
            notifyObservers(e);
            return;
        }

        gson = null;

        setChanged();
        // Feed is done
        notifyObservers(result);
    }

    /**
     * False when nothing has been parsed or when the server reported failure.
     */
    public boolean isSuccess() {
        return (result != null && result.success);
    }

    public String getErrorMessage() {
        if (result != null) {
            return result.error;
        }
        return "Unknown";
    }

    /**
     * Gson fills these fields from the JSON keys success and error.
     */
    public class MakeTokenResult {

        public boolean success = false;
        public String error = null;
    }

}
