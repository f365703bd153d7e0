package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the profile definitions the web API serves.
 */
public class CvcqlProfileParent implements Serializable {
    private static final long serialVersionUID = -6121693401529170613L;

    @SerializedName("profile")
    public CvcqlProfile cvcqlProfile;

    public CvcqlProfile getCvcqlProfile() {
        return cvcqlProfile;
    }
}
