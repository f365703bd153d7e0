package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Response from fwm/get_auth_token: the token and its lifetime in seconds.
 */
public class ResponseAuthentication implements Serializable {

  private static final long serialVersionUID = 6619047823155213587L;

  @SerializedName("auth_token") public String authenticationToken;
  @SerializedName("expires_in") public long expiresIn;

  public String getAuthenticationToken() {
    return authenticationToken;
  }

  public long getExpiresIn() {
    return expiresIn;
  }
}
