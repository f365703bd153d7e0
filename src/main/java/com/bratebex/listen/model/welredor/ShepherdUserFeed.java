/*
 * Fetches the signed-in user's record as JSON and exposes a few of its fields through null-safe
 * getters. startFeed refreshes the Authorization header from the application's current token
 * before the base feed starts loading. parseData then parses the body into a User and notifies
 * observers with it, or with the parse exception. Every getter returns null or false until a User
 * has been parsed, and also when the profile or miscellaneous section is absent from it.
 */
package com.bratebex.listen.model.welredor;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ShepherdUserFeed extends Feed {
    private static final String TAG = ShepherdUserFeed.class.getSimpleName();
    private Gson gson = new Gson();
    private List<String> cookies = null;
    private User user;


    @Override
    public void startFeed() {
        Log.d(TAG, "startFeed()");
        ListenMainApplication app = ListenMainApplication.getInstance();
        // The token is read on each start, so a token that changed or was cleared since the last
        // start is picked up.
        String authorizationToken = app.getAuthorizationToken();
        if (authorizationToken != null) {
            Log.d(TAG, "Adding Authorization header");
            replaceHeader("Authorization", authorizationToken);
        } else {
            Log.d(TAG, "Deleting Authorization header");
            // With no token the header is removed, so a token set by an earlier start is not sent
            // again.
            removeHeader("Authorization");
        }
        // The headers are set before super.startFeed so that the request it starts carries them.
        super.startFeed();
    }

    @Override
    public void parseData(InputStream inputStream) {
        Log.d(TAG, "parseData()" + ")");
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            user = gson.fromJson(r, User.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: " + e.getMessage());
            setChanged();
            notifyObservers(e);
            return;
        }
        setChanged();
        notifyObservers(user);
    }

    public boolean isUserInfoLoaded() {
        // True once any response body has parsed into a non-null User, even one whose profile or
        // miscellaneous section is missing.
        return user != null ? true : false;
    }

    public String getHash() {
        if (user != null) {
            return user.miscellaneous != null ? user.miscellaneous.hash : null;
        }
        return null;
    }

    public String getAge() {
        if (user != null) {
            return user.profile != null ? user.profile.age : null;
        }
        return null;
    }

    public String getGender() {
        if (user != null) {
            return user.profile != null ? user.profile.gender : null;
        }
        return null;
    }

    public String getPremiumStatus() {
        if (user != null) {
            return user.miscellaneous != null ? user.miscellaneous.premiumState : null;
        }
        return null;
    }

    public boolean isPremium() {
        if (user != null) {
            if (user.miscellaneous != null && user.miscellaneous.premiumState != null) {
                // This is an exact, case-sensitive match: only the string "active" counts as
                // premium, so "Active" or "expired" give false.
                return user.miscellaneous.premiumState.equals("active") ? true : false;
            }
        }
        return false;
    }

    public boolean isPremiumTrialUsed() {
        if (user != null) {
            if (user.miscellaneous != null && user.miscellaneous.premiumTrialUsed != null) {
                // The trial flag arrives as a string and only "1" means used, so "0", "true" or an
                // empty string give false.
                return user.miscellaneous.premiumTrialUsed.equals("1") ? true : false;
            }
        }
        return false;
    }

    /**
     * A plain Gson instance matches these fields to JSON keys by their exact names, because none
     * carries a SerializedName; a key such as first_name would not fill firstName.
     */
    private class User {
        public String status;
        int code;
        public String message;
        public Profile profile;
        public Miscellaneous miscellaneous;

        @Override
        public String toString() {
            return "User{" +
                    "status='" + status + '\'' +
                    ", code=" + code +
                    ", message='" + message + '\'' +
                    ", profile=" + profile +
                    ", miscellaneous=" + miscellaneous +
                    '}';
        }
    }

    private class Profile {
        public String id;
        public String email;
        public String firstName;
        public String gender;
        public String genderOther;
        public String age;

        @Override
        public String toString() {
            return "Profile{" +
                    "id='" + id + '\'' +
                    ", email='" + email + '\'' +
                    ", firstName='" + firstName + '\'' +
                    ", gender='" + gender + '\'' +
                    ", genderOther='" + genderOther + '\'' +
                    ", age='" + age + '\'' +
                    '}';
        }
    }

    private class Miscellaneous {
        public String premiumTrialUsed;
        public String premiumState;
        public String hash;

        @Override
        public String toString() {
            return "Miscellaneous{" +
                    "premiumTrialUsed='" + premiumTrialUsed + '\'' +
                    "premiumState='" + premiumState + '\'' +
                    "hash='" + hash + '\'' +
                    '}';
        }
    }

    private class Contact {
        public String mobile;
        public String phone;
        public String email;
    }

    private class Address {
        public String address;
        public String address2;
        public String town;
        public String postcode;
    }
}
