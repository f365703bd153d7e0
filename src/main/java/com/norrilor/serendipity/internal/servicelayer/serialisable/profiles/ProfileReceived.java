package com.norrilor.serendipity.internal.servicelayer.serialisable.profiles;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Whether the user belongs to a profile ("true", "false" or "indeterminate") as evaluated at
 * timestamp.
 */
public class ProfileReceived implements Serializable {

  private static final long serialVersionUID = -1144307436218806612L;

  @SerializedName("timestamp") private final String timestamp;
  @SerializedName("profile_id") private final String profile_id;
  @SerializedName("belongs") private final String belongs;

  public ProfileReceived(String timestamp, String profile_id, String belongs) {
    this.timestamp = timestamp;
    this.profile_id = profile_id;
    this.belongs = belongs;
  }

  public String getProfile_id() {
    return profile_id;
  }
}
