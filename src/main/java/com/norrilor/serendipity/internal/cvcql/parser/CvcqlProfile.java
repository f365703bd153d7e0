package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A profile definition: its metadata and the query a user must satisfy to belong to it.
 */
public class CvcqlProfile implements Serializable {
    private static final long serialVersionUID = 2898207361416531512L;

    @SerializedName("metadata")
    public CvcqlMetadata metadata;

    @SerializedName("query")
    public CvcqlQuery query;

    public CvcqlMetadata getMetadata() {
        return metadata;
    }

    public CvcqlQuery getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return "CvcqlProfile{" + "metadata=" + metadata + ", query=" + query + '}';
    }
}
