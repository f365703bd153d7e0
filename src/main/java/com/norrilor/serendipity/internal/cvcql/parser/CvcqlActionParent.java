package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "serendipity" member of a push payload, holding the action.
 */
public class CvcqlActionParent implements Serializable {
    private static final long serialVersionUID = 4706316208497541389L;

    @SerializedName("action")
    public CvcqlProfileAction profileAction;

    public CvcqlProfileAction getProfileAction() {
        return profileAction;
    }

    @Override
    public String toString() {
        return "CvcqlActionParent{" + "profileAction=" + profileAction + '}';
    }
}
