package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Condition: the user's home has this socio-economic code.
 */
public class CvcqlAcornCode implements Serializable {
    private static final long serialVersionUID = -8802311964400117325L;

    @SerializedName("code")
    public int code;

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CvcqlAcornCode{" + "code=" + code + '}';
    }
}
