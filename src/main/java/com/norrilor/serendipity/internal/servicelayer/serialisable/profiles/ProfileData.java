package com.norrilor.serendipity.internal.servicelayer.serialisable.profiles;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The profile upload: profile results, action states and action errors not sent yet.
 */
public class ProfileData implements Serializable {

  private static final long serialVersionUID = -580937415517253860L;

  @SerializedName("profiles_received") private List<ProfileReceived> profileReceivedList;
  @SerializedName("profile_actions") private List<ProfileActionsReceived> profileActionsList;
  @SerializedName("profile_errors") private List<ProfileError> profileErrorList;

  public void setProfileReceivedList(List<ProfileReceived> profileReceivedList) {
    this.profileReceivedList = profileReceivedList;
  }

  public void setProfileActionsList(List<ProfileActionsReceived> profileActionsList) {
    this.profileActionsList = profileActionsList;
  }

  public void setProfileErrorList(List<ProfileError> profileErrorList) {
    this.profileErrorList = profileErrorList;
  }
}
