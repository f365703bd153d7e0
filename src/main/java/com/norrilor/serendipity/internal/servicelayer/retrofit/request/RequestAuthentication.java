package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of fwm/get_auth_token: the framework credentials and the stored config version.
 */
public class RequestAuthentication implements Serializable {

  private static final long serialVersionUID = -6843921476015367702L;

  @SerializedName("client_id") private final String clientId;
  @SerializedName("framework_id") private final String frameworkId;
  @SerializedName("password") private final String password;
  @SerializedName("version") private final int version;
  @SerializedName("revision") private final int revision;

  public RequestAuthentication(String clientId, String frameworkId, String password, int version, int revision) {
    this.clientId = clientId;
    this.frameworkId = frameworkId;
    this.password = password;
    this.version = version;
    this.revision = revision;
  }
}
