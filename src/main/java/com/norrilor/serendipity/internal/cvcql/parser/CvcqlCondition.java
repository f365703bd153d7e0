/*
 * One node of a condition tree. It can hold leaf tests (belongs_to, acorn_code, lives_in,
 * has_visited) and composite parts: lists of "and" and "or" children plus one "not" child, all
 * CvcqlCondition, so the nesting can go to any depth. Gson fills the public fields by JSON key,
 * and the list getters never return null.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import app.network.ApiUtils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CvcqlCondition implements Serializable {

    private static final long serialVersionUID = -1332653308531910993L;

    @SerializedName("belongs_to")
    public CvcqlBelongsTo belongsTo;

    @SerializedName("acorn_code")
    public CvcqlAcornCode acornCode;

    @SerializedName("lives_in")
    public CvcqlLivesIn livesIn;

    /**
     * Child conditions read from the JSON "and" array. They may be null when the key is absent,
     * which is why callers should use getCvcqlAndList.
     */
    @SerializedName("and")
    public List<CvcqlCondition> cvcqlAndList;

    @SerializedName("or")
    public List<CvcqlCondition> cvcqlOrList;

    /**
     * A single child condition, not a list. It is null when the JSON has no "not" key.
     */
    @SerializedName("not")
    public CvcqlCondition cvcqlNot;

    @SerializedName("has_visited")
    public CvcqlHasVisited hasVisited;

    public CvcqlAcornCode getAcornCode() {
        return acornCode;
    }

    public CvcqlBelongsTo getBelongsTo() {
        return belongsTo;
    }

    /**
     * Returns the live list when it has entries. Otherwise it returns a new empty list, so
     * anything added to that result is not stored in this condition.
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
     * Follows the same rule as getCvcqlAndList: the live list when it has entries, otherwise a new
     * empty list that is not stored.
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

        // Absent parts print as "null". Nested conditions print through their own toString, so
        // output grows with tree depth, and empty lists also show as "null".
        String targethasVisited = hasVisited != null ? hasVisited.toString() : "null";
        String targetAcornCode = acornCode != null ? acornCode.toString() : "null";
        String targetBelongsTo = belongsTo != null ? belongsTo.toString() : "null";
        String targetLivesInLive = livesIn != null ? livesIn.toString() : "null";
        String targetCvcqlAndList = ApiUtils.isNotEmpty(cvcqlAndList) ? TextUtils.join(",", cvcqlAndList) : "null";
        String targetCvcqlOrList = ApiUtils.isNotEmpty(cvcqlOrList) ? TextUtils.join(",", cvcqlOrList) : "null";
        String targetCvcqlNot = cvcqlNot != null ? cvcqlNot.toString() : "null";

        return "CvcqlCondition{" +
                "belongsTo=" + targetBelongsTo +
                ", acornCode=" + targetAcornCode +
                ", livesIn=" + targetLivesInLive +
                ", cvcqlAndList=" + targetCvcqlAndList +
                ", cvcqlOrList=" + targetCvcqlOrList +
                ", cvcqlNot=" + targetCvcqlNot +
                ", cvcqlHasVisited=" + targethasVisited +
                '}';    }
}
