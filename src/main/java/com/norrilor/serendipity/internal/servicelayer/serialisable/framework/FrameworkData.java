/*
 * Holds the credentials and session data for a framework login: a framework id, a password, an
 * authentication token with an expiresIn value, and a ClientConfiguration from which the client id
 * and secret are read on demand. expiresIn has no constructor parameter, so it stays 0 until
 * setExpiresIn runs. clientConfiguration can come from either non-empty constructor or from
 * setClientConfiguration. Gson maps each private field to the key in its @SerializedName.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.framework;

import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FrameworkData implements Serializable {

    private static final long serialVersionUID = -4916230792048957626L;

    public FrameworkData() {
    }

    public FrameworkData(ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    /**
     * clientConfiguration comes first, then three Strings in a fixed order, so swapping
     * frameworkId, password or authenticationToken compiles without error.
     */
    public FrameworkData(ClientConfiguration clientConfiguration, String frameworkId, String password, String authenticationToken) {
        this.frameworkId = frameworkId;
        this.password = password;
        this.authenticationToken = authenticationToken;
        this.clientConfiguration = clientConfiguration;
    }

    /**
     * Get the authentication token.
     * @return the authentication token
     */
    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    /**
     * Delegates to the held ClientConfiguration, so it throws NullPointerException when that is
     * null, as after the no-arg constructor with no later setClientConfiguration. getSecret
     * behaves the same way.
     */
    public String getClientId() {
        return clientConfiguration.getClientId();
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getFrameworkId() {
        return frameworkId;
    }

    /**
     * Get the password.
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    public String getSecret() {
        return clientConfiguration.getClientSecret();
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public void setClientConfiguration(ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setFrameworkId(String frameworkId) {
        this.frameworkId = frameworkId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @SerializedName("frameworkId")
    private String frameworkId;

    @SerializedName("password")
    private String password;

    @SerializedName("authenticationToken")
    private String authenticationToken;

    @SerializedName("expiresIn")
    private long expiresIn;

    @SerializedName("clientConfiguration")
    private ClientConfiguration clientConfiguration;
}
