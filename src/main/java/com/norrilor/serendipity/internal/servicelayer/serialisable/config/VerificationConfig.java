/*
 * Holds client and framework identifier strings read by Gson from client_id and framework_id, with
 * getters only.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VerificationConfig implements Serializable {

    private static final long serialVersionUID = 2862816781433783067L;
    @SerializedName(value = "client_id")
    private String client_id;
    @SerializedName(value = "framework_id")
    private String framework_id;

    public String getClient_id() {
        return client_id;
    }

    public String getFramework_id() {
        return framework_id;
    }

    /**
     * Prints both identifiers in full, so any log line containing this object includes them;
     * absent values show as 'null'.
     */
    @Override
    public String toString() {
        return "VerificationConfig{" +
                "client_id='" + client_id + '\'' +
                ", framework_id='" + framework_id + '\'' +
                '}';
    }
}
