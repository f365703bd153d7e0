package com.norrilor.serendipity.internal.servicelayer.serialisable.profiles;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An action that was rejected or failed, with its status code and time.
 */
public class ProfileError implements Serializable {

  private static final long serialVersionUID = 3305713920640728531L;

  @SerializedName("action_id") private final String actionId;
  @SerializedName("error") private final int error;
  @SerializedName("error_timestamp") private final String errorTimestamp;

  public ProfileError(String actionId, int error, String errorTimestamp) {
    this.actionId = actionId;
    this.error = error;
    this.errorTimestamp = errorTimestamp;
  }
}
