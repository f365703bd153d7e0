package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Condition: the user lives in the named district.
 */
public class CvcqlLivesIn implements Serializable {
    private static final long serialVersionUID = 7747460712840932216L;

    @SerializedName("name")
    public String name;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "CvcqlLivesIn{" + "name='" + name + '\'' + '}';
    }
}
