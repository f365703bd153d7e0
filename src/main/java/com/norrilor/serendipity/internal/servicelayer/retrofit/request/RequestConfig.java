package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of fwm/config.
 */
public class RequestConfig implements Serializable {

  private static final long serialVersionUID = 4410328095327790310L;

  @SerializedName("client_id") private final String clientId;
  @SerializedName("framework_id") private final String frameworkId;
  @SerializedName("version") private final int version;

  public RequestConfig(String clientId, String frameworkId, int version) {
    this.clientId = clientId;
    this.frameworkId = frameworkId;
    this.version = version;
  }
}
