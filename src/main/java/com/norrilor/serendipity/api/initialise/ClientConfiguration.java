/*
 * Holds the client id and secret that Serendipity.with requires to be non-empty before it starts
 * the SDK, plus a signature; the Gson annotations fix the JSON key of each field.
 */
package com.norrilor.serendipity.api.initialise;

import com.google.gson.annotations.SerializedName;

public class ClientConfiguration {
    @SerializedName("clientId")
    public final String clientId;
    @SerializedName("clientSecret")
    public final String clientSecret;
    /**
     * Unlike the id and secret, the signature is mutable and stays null until setSignature is
     * called.
     */
    @SerializedName("signature")
    public String signature;

    public ClientConfiguration(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
