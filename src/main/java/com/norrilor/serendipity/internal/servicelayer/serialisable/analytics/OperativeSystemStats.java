/*
 * Bundles operating-system and user context into one analytics object that Gson writes under fixed
 * JSON keys, with the Device nesting its own battery list. Values come through the constructor,
 * and only homeFallback can change afterwards, through its setter.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The operating-system and user context payload sent with analytics. It carries permissions,
 * details, device data and ralderen fields.
 */
public class OperativeSystemStats implements Serializable {

  private static final long serialVersionUID = -1745145755611328417L;

  @SerializedName("permissions") private List<Map<String, String>> permissions;
  @SerializedName("details") private Map<String, String> details;
  @SerializedName("device") private Device device;
  @SerializedName("subscription") private String subscription;
  /**
   * The int fields cannot be null. With the no-arg constructor, or with JSON that lacks their
   * keys, they stay 0, so a 0 cannot be told apart from a missing value.
   */
  @SerializedName("acorn_code") private int acornCode;
  @SerializedName("sei_version") private int seiVersion;
  @SerializedName("lives_in") private String livesIn;
  @SerializedName("home_fallback") private int homeFallback;

  public OperativeSystemStats() {
  }

  /**
   * acornCode, seiVersion and homeFallback are all ints, so passing them in the wrong order still
   * compiles and silently stores wrong values; match the parameter order exactly.
   */
  public OperativeSystemStats(
      List<Map<String, String>> permissions,
      Map<String, String> details, Device device, String subscription,
      int acornCode, int seiVersion, String livesIn, int homeFallback) {
    this.permissions = permissions;
    this.details = details;
    this.device = device;
    this.subscription = subscription;
    this.livesIn = livesIn;
    this.acornCode = acornCode;
    this.seiVersion = seiVersion;
    this.homeFallback = homeFallback;
  }

  public int getAcornCode() {
    return acornCode;
  }

  public Map<String, String> getDetails() {
    return details;
  }

  public Device getDevice() {
    return device;
  }

  public int getHomeFallback() {
    return homeFallback;
  }

  public String getLivesIn() {
    return livesIn;
  }

  public List<Map<String, String>> getPermissions() {
    return permissions;
  }

  public int getSeiVersion() {
    return seiVersion;
  }

  public String getSubscription() {
    return subscription;
  }

  /**
   * This is the only setter on the class: homeFallback can be updated after construction while
   * every other field keeps its constructor value.
   */
  public void setHomeFallback(final int homeFallback) {
    this.homeFallback = homeFallback;
  }
}
