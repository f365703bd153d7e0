/*
 * Represents the root of a query. It has the same leaf tests and and/or/not parts as
 * CvcqlCondition, and its composite parts hold CvcqlCondition children, so every level below the
 * root uses that type. Gson fills the public fields by JSON key.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import app.network.ApiUtils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CvcqlQuery implements Serializable {

    private static final long serialVersionUID = 799526763622072875L;

    @SerializedName("has_visited")
    public CvcqlHasVisited hasVisited;

    @SerializedName("belongs_to")
    public CvcqlBelongsTo belongsTo;

    @SerializedName("acorn_code")
    public CvcqlAcornCode acornCode;

    @SerializedName("lives_in")
    public CvcqlLivesIn livesIn;

    /**
     * The children are CvcqlCondition, not CvcqlQuery, so nested levels are read with
     * CvcqlCondition's fields.
     */
    @SerializedName("and")
    public List<CvcqlCondition> cvcqlAndList;

    @SerializedName("or")
    public List<CvcqlCondition> cvcqlOrList;

    @SerializedName("not")
    public CvcqlCondition cvcqlNot;

    public CvcqlAcornCode getAcornCode() {
        return acornCode;
    }

    public CvcqlBelongsTo getBelongsTo() {
        return belongsTo;
    }

    /**
     * Returns the live list only when it has entries. Otherwise it returns a new empty list each
     * time, and anything added to it is not stored.
     */
    public List<CvcqlCondition> getCvcqlAndList() {
        if (ApiUtils.isNotEmpty(cvcqlAndList)) {
            return cvcqlAndList;
        } else {
            return new ArrayList<>();
        }
    }

    public CvcqlCondition getCvcqlNot() {
        return cvcqlNot;
    }

    /**
     * Same rule as getCvcqlAndList, applied to the "or" children.
     */
    public List<CvcqlCondition> getCvcqlOrList() {
        if (ApiUtils.isNotEmpty(cvcqlOrList)) {
            return cvcqlOrList;
        } else {
            return new ArrayList<>();
        }
    }

    public CvcqlHasVisited getHasVisited() {
        return hasVisited;
    }

    public CvcqlLivesIn getLivesIn() {
        return livesIn;
    }

    @Override
    public String toString() {
        // Empty or null lists print as "null". The single-valued parts rely on string
        // concatenation, which also prints "null" when they are absent.
        return "CvcqlQuery{" +
                "cvcqlAndList=" + (ApiUtils.isNotEmpty(cvcqlAndList) ? TextUtils.join(",", cvcqlAndList) : "null") +
                ", cvcqlOrList=" + (ApiUtils.isNotEmpty(cvcqlOrList) ? TextUtils.join(",", cvcqlOrList) : "null") +
                ", cvcqlNot=" + cvcqlNot +
                ", hasVisited=" + hasVisited +
                ", belongsTo=" + belongsTo +
                ", acornCode=" + acornCode +
                ", livesIn=" + livesIn +
                '}';
    }
}
