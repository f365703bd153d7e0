package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import com.norrilor.serendipity.internal.journey.Journey;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumption;
import com.norrilor.serendipity.internal.servicelayer.serialisable.profiles.ProfileData;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Body of the service layer posts (core/consumption_data, core/contextual_journeys,
 * profile/profile_data): the common header plus the one payload that the path needs; unset
 * payloads are left out of the JSON.
 */
public class RequestServiceLayer implements Serializable {

  private static final long serialVersionUID = 1502786315530127784L;

  @SerializedName("client_id") private final String clientId;
  @SerializedName("framework_id") private final String frameworkId;
  @SerializedName("app_name") private final String appName;
  @SerializedName("app_version") private final String appVersion;
  @SerializedName("version") private final int version;
  @SerializedName("revision") private final int revision;

  @SerializedName("data_consumptions") private RetrofitConsumption data_consumptions;
  @SerializedName("bimbles") private List<Journey> bimbles;
  @SerializedName("profile_data") private ProfileData profileData;
  @SerializedName("timestamp") private String timestamp;
  @SerializedName("cloud_token") private String cloud_token;
  @SerializedName("cvcql_version") private String cvcql_version;
  @SerializedName("channel_type") private String channelType;

  public RequestServiceLayer(String clientId, String frameworkId, String appName, String appVersion, int version,
                             int revision) {
    this.clientId = clientId;
    this.frameworkId = frameworkId;
    this.appName = appName;
    this.appVersion = appVersion;
    this.version = version;
    this.revision = revision;
  }

  public void setData_consumptions(RetrofitConsumption data_consumptions) {
    this.data_consumptions = data_consumptions;
  }

  public void setBimbles(List<Journey> bimbles) {
    this.bimbles = bimbles;
  }

  public void setProfileData(ProfileData profileData) {
    this.profileData = profileData;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public void setCloud_token(String cloud_token) {
    this.cloud_token = cloud_token;
  }

  public void setCvcql_version(String cvcql_version) {
    this.cvcql_version = cvcql_version;
  }

  public void setChannelType(String channelType) {
    this.channelType = channelType;
  }
}
