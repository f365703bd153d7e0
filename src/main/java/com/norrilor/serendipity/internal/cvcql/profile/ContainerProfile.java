/*
 * Wraps a CvcqlProfile for storage. The constructor serialises the whole profile to a JSON string
 * with Gson and copies selected metadata into flat fields. Callers can then read the name,
 * version, expiry and dependencies without parsing, while getCvcqlProfile rebuilds the full object
 * on demand. Each field carries a Gson key, and the class is also Java-serialisable. Identity,
 * through equals and hashCode, rests on the profile name alone.
 */
package com.norrilor.serendipity.internal.cvcql.profile;

import app.common.SdkDateUtils;

import android.text.TextUtils;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlMetadata;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfile;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ContainerProfile implements Serializable {
  /**
   * A fixed serialVersionUID keeps Java-serialised instances readable; changing it makes existing
   * stored ones fail to deserialise.
   */
  private static final long serialVersionUID = 7995229215970446849L;

  @SerializedName("profile_name")
  private String profileName;
  @SerializedName("cvcql_version")
  private String cvcqlVersion;
  @SerializedName("profile_version")
  private int profileVersion;
  @SerializedName("profile_id")
  private String profileId;
  @SerializedName("update_every")
  private long updateEvery;
  @SerializedName("profile_dependencies")
  private List<String> profileDependencies;
  @SerializedName("poi_dependencies")
  private List<String> poiDependencies;
  @SerializedName("serialised_profile")
  private String serialisedProfile;
  @SerializedName("expiry")
  private long expiry;
  @SerializedName("belongs")
  private ProfileTrilean belongs;
  @SerializedName("timestamp")
  private long timestamp;
  @SerializedName("offset")
  private long offset;

  /**
   * Leaves every field at its default, to be filled through the setters or by a deserialiser.
   */
  public ContainerProfile() {
  }

  public ContainerProfile(CvcqlProfile cvcqlProfile, ProfileTrilean belongs) {
    Gson gson = new Gson();
    // The JSON string is the only full copy of the profile kept here, so later changes to
    // cvcqlProfile are not reflected in it.
    serialisedProfile = gson.toJson(cvcqlProfile, CvcqlProfile.class);
    CvcqlMetadata metadata = cvcqlProfile.getMetadata();
    this.profileName = metadata.getName();
    this.cvcqlVersion = metadata.getCvcqlVersion();
    this.profileVersion = metadata.getProfileVersion();
    this.profileId = metadata.getProfileId();
    // Stored in milliseconds: a metadata value of 7 days becomes 7 × 86,400,000 = 604,800,000.
    this.updateEvery = TimeUnit.DAYS.toMillis(metadata.getUpdateEvery());
    // The expiry is whatever SdkDateUtils.getEndOfDayMillis returns for the metadata's expiry;
    // setExpiry overwrites it directly.
    this.expiry = SdkDateUtils.getEndOfDayMillis(metadata.getExpires());
    this.belongs = belongs;
    // Starts at 0 and changes only through setTimestamp.
    this.timestamp = 0L;
    // The offset is taken once, at construction, and is not refreshed; a later change of time zone
    // shows here only if setOffset is called.
    this.offset = SdkDateUtils.getTimeZoneOffset();
    // The dependency lists are the ones the metadata annotations return; this constructor makes no
    // copy of them.
    this.profileDependencies = cvcqlProfile.getMetadata().getAnnotations().getProfileDependencies();
    this.poiDependencies = cvcqlProfile.getMetadata().getAnnotations().getProfilePoiDependencies();
  }

  /**
   * Parses serialisedProfile anew on every call, so each call returns a separate object and edits
   * to it are not stored back; use setSerialisedProfile to keep a changed profile.
   */
  public CvcqlProfile getCvcqlProfile() {
    return new Gson().fromJson(serialisedProfile, CvcqlProfile.class);
  }

  public String getCvcqlVersion() {
    return cvcqlVersion;
  }

  public long getExpiry() {
    return expiry;
  }

  public long getOffset() {
    return offset;
  }

  public List<String> getPoiDependencies() {
    return poiDependencies;
  }

  public List<String> getProfileDependencies() {
    return profileDependencies;
  }

  public String getProfileId() {
    return profileId;
  }

  public String getProfileName() {
    return profileName;
  }

  public int getProfileVersion() {
    return profileVersion;
  }

  public String getSerialisedProfile() {
    return serialisedProfile;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public long getUpdateEvery() {
    return updateEvery;
  }

  /**
   * Despite the is- prefix, the result is a ProfileTrilean, and it stays null after the empty
   * constructor until setBelongs is called.
   */
  public ProfileTrilean isBelongs() {
    return belongs;
  }

  public void setBelongs(ProfileTrilean belongs) {
    this.belongs = belongs;
  }

  public void setCvcqlVersion(String cvcqlVersion) {
    this.cvcqlVersion = cvcqlVersion;
  }

  public void setExpiry(long expiry) {
    this.expiry = expiry;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  public void setPoiDependencies(List<String> poiDependencies) {
    this.poiDependencies = poiDependencies;
  }

  public void setProfileDependencies(List<String> profileDependencies) {
    this.profileDependencies = profileDependencies;
  }

  public void setProfileId(String profileId) {
    this.profileId = profileId;
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public void setProfileVersion(int profileVersion) {
    this.profileVersion = profileVersion;
  }

  public void setSerialisedProfile(String serialisedProfile) {
    this.serialisedProfile = serialisedProfile;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setUpdateEvery(long updateEvery) {
    this.updateEvery = updateEvery;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ContainerProfile)) {
      return false;
    }
    // Equality reduces to comparing hashCode, which is the profile name's hash, so two profiles
    // with the same name are equal whatever their versions or contents.
    return this.hashCode() == o.hashCode();
  }

  @Override
  public int hashCode() {
    // profileName must be non-null here, otherwise calling hashCode on it throws
    // NullPointerException, and equals does too through this method.
    return getProfileName().hashCode();
  }

  /**
   * TextUtils.join is only called on dependency lists that are non-null.
   */
  @Override public String toString() {
    return "ContainerProfile{" +
        "profileName='" + profileName + '\'' +
        ", cvcqlVersion='" + cvcqlVersion + '\'' +
        ", profileVersion=" + profileVersion +
        ", profileId='" + profileId + '\'' +
        ", updateEvery=" + updateEvery +
        ", profileDependencies=" + (profileDependencies == null ? "null" : TextUtils.join(",", profileDependencies)) +
        ", poiDependencies=" + (poiDependencies == null ? "null" : TextUtils.join(",", poiDependencies)) +
        ", expiry=" + expiry +
        ", belongs=" + belongs +
        ", timestamp=" + timestamp +
        ", offset=" + offset +
        '}';
  }
}
