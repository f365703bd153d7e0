package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Response from fwm/register: the new framework's id and password.
 */
public class ResponseRegistration implements Serializable {

  private static final long serialVersionUID = -1857233490175029846L;

  @SerializedName("framework_id") public String frameworkId;
  @SerializedName("framework_password") public String frameworkPassword;

  public String getFrameworkID() {
    return frameworkId;
  }

  public String getFrameworkPassword() {
    return frameworkPassword;
  }
}
