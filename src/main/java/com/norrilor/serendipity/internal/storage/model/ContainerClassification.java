/*
 * Stores one area classification record: an id, a postcode, an int acornCode, two further code
 * strings, a tileId, a lastUsed long, and five area codes under the same upper-case NUTS and LAU
 * keys that SeiArea uses. Gson maps each field to its @SerializedName key. Every field has a
 * getter and a setter, so a record can be built empty and then filled, or built in one step with
 * the twelve-argument constructor.
 */
package com.norrilor.serendipity.internal.storage.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContainerClassification implements Serializable {
    private static final long serialVersionUID = -7267447313048214470L;

    public String getClassificationId() {
        return classificationId;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getTileId() {
        return tileId;
    }

    public int getAcornCode() {
        return acornCode;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setAcornCode(int acornCode) {
        this.acornCode = acornCode;
    }

    public void setClassificationId(String classificationId) {
        this.classificationId = classificationId;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setTileId(String tileId) {
        this.tileId = tileId;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * Field initialisers still run with this constructor, so the two extra code strings and the
     * five area codes start as empty strings, the other strings start as null, and both numbers
     * start at 0.
     */
    public ContainerClassification() {
    }

    /**
     * Each argument overwrites its field, including the empty-string defaults, so passing null for
     * an area code leaves that code null. Ten of the twelve parameters are Strings in a fixed
     * order: id, postcode, then acornCode, the two codes, tileId, lastUsed, then NUTS1 to NUTS3
     * and LAU1 to LAU2. A swap among the Strings compiles silently.
     */
    public ContainerClassification(String classificationId, String postcode, int acornCode, String onsCode, String experianCode, String tileId, long lastUsed,
                                    String nuts1, String nuts2, String nuts3, String lau1, String lau2) {
        this.classificationId = classificationId;
        this.postcode = postcode;
        this.acornCode = acornCode;
        this.onsCode = onsCode;
        this.experianCode = experianCode;
        this.tileId = tileId;
        this.lastUsed = lastUsed;
        this.nuts1 = nuts1;
        this.nuts2 = nuts2;
        this.nuts3 = nuts3;
        this.lau1 = lau1;
        this.lau2 = lau2;
    }

    public String getOnsCode() {
        return onsCode;
    }

    public void setOnsCode(String onsCode) {
        this.onsCode = onsCode;
    }

    public String getExperianCode() {
        return experianCode;
    }

    public void setExperianCode(String experianCode) {
        this.experianCode = experianCode;
    }

    public String getNuts1() {
        return nuts1;
    }

    public String getNuts2() {
        return nuts2;
    }

    public String getNuts3() {
        return nuts3;
    }

    public String getLau1() {
        return lau1;
    }

    public String getLau2() {
        return lau2;
    }

    public void setNuts1(String nuts1) {
        this.nuts1 = nuts1;
    }

    public void setNuts2(String nuts2) {
        this.nuts2 = nuts2;
    }

    public void setNuts3(String nuts3) {
        this.nuts3 = nuts3;
    }

    public void setLau1(String lau1) {
        this.lau1 = lau1;
    }

    public void setLau2(String lau2) {
        this.lau2 = lau2;
    }

    @Override
    public String toString() {
        // String fields are quoted and the two numbers are printed bare, so a record built by the
        // no-arg constructor shows acornCode=0 and lastUsed=0.
        return "ContainerClassification{" +
                "classificationId='" + classificationId + '\'' +
                ", postcode='" + postcode + '\'' +
                ", acornCode=" + acornCode +
                ", onsCode='" + onsCode + '\'' +
                ", experianCode='" + experianCode + '\'' +
                ", tileId='" + tileId + '\'' +
                ", lastUsed=" + lastUsed +
                ", nuts1='" + nuts1 + '\'' +
                ", nuts2='" + nuts2 + '\'' +
                ", nuts3='" + nuts3 + '\'' +
                ", lau1='" + lau1 + '\'' +
                ", lau2='" + lau2 + '\'' +
                '}';
    }

    /**
     * The keys mix snake_case and camelCase, such as acorn_code beside tileId and lastUsed. Stored
     * JSON only maps back onto these fields while each key is kept exactly as written.
     */
    @SerializedName("classification_id") private String classificationId;
    @SerializedName("postcode") private String postcode;
    @SerializedName("acorn_code") private int acornCode;
    @SerializedName("ons_code") private String onsCode = "";
    @SerializedName("experianCode") private String experianCode = "";
    @SerializedName("tileId") private String tileId;
    @SerializedName("lastUsed") private long lastUsed;

    @SerializedName("NUTS1") private String nuts1 = "";
    @SerializedName("NUTS2") private String nuts2 = "";
    @SerializedName("NUTS3") private String nuts3 = "";
    @SerializedName("LAU1") private String lau1 = "";
    @SerializedName("LAU2") private String lau2 = "";
}
