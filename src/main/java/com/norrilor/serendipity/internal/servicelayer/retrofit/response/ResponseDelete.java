/*
 * Carries the status string that Gson reads from the status key of the data delete call's JSON; it
 * stays null when the key is absent.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Response from the framework data delete api.
 */
public class ResponseDelete implements Serializable {

  private static final long serialVersionUID = 5934444807940420489L;

  /**
   * The field is public as well as exposed by a getter, so code can assign it directly and bypass
   * getStatus.
   */
  @SerializedName("status") public String status;

  public String getStatus() {
    return status;
  }

  @Override public String toString() {
    return "ResponseDelete{" +
        "status='" + status + '\'' +
        '}';
  }
}
