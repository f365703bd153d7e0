package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Condition: the user belongs to the named group of the target.
 */
public class CvcqlBelongsTo implements Serializable {
    private static final long serialVersionUID = 5419867345102247309L;

    @SerializedName("target")
    public String target;

    @SerializedName("name")
    public String name;

    public String getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "CvcqlBelongsTo{" + "target='" + target + '\'' + ", name='" + name + '\'' + '}';
    }
}
