/*
 * Holds five area codes, NUTS1 to NUTS3 and LAU1 to LAU2, read from JSON under the upper-case keys
 * in @SerializedName. The class has no setters and only the default constructor, so values arrive
 * only through Gson's reflective field writes or Java deserialisation.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.ralderen;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SeiArea implements Serializable {
    private static final long serialVersionUID = 3430287434603217291L;

    public String getLau1() {
        return lau1;
    }

    public String getLau2() {
        return lau2;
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

    @Override
    public String toString() {
        return "SeiArea{" +
                "nuts1='" + nuts1 + '\'' +
                ", nuts2='" + nuts2 + '\'' +
                ", nuts3='" + nuts3 + '\'' +
                ", lau1='" + lau1 + '\'' +
                ", lau2='" + lau2 + '\'' +
                '}';
    }

    /**
     * Each code starts as an empty string, so a key missing from the JSON shows as '' in toString
     * rather than null.
     */
    @SerializedName ("NUTS1") private String nuts1 = "";
    @SerializedName ("NUTS2") private String nuts2 = "";
    @SerializedName ("NUTS3") private String nuts3 = "";
    @SerializedName ("LAU1") private String lau1 = "";
    @SerializedName ("LAU2") private String lau2 = "";
}
