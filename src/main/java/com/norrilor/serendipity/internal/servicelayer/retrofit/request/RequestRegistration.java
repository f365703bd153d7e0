package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of fwm/register: the client credentials and a description of the app and device.
 */
public class RequestRegistration implements Serializable {

  private static final long serialVersionUID = 2316519873418245261L;

  @SerializedName("client_id") private final String clientId;
  @SerializedName("client_secret") private final String clientSecret;
  @SerializedName("app_name") private final String appName;
  @SerializedName("framework_version") private final String frameworkVersion;
  @SerializedName("signature") private final String signature;
  @SerializedName("os") private final String os;
  @SerializedName("os_version") private final String osVersion;
  @SerializedName("make") private final String make;
  @SerializedName("model") private final String model;

  public RequestRegistration(String clientId, String clientSecret, String appName, String frameworkVersion,
                             String signature, String os, String osVersion, String make, String model) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.appName = appName;
    this.frameworkVersion = frameworkVersion;
    this.signature = signature;
    this.os = os;
    this.osVersion = osVersion;
    this.make = make;
    this.model = model;
  }
}
