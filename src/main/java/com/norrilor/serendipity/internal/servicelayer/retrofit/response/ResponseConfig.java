/*
 * Holds the body Gson builds from the config endpoint's JSON, with one nested config object per
 * top-level key and each key mapped to its field by @SerializedName. A key missing from the JSON
 * leaves its field null, so every getter here may return null and callers must check. Only the
 * personal context can be replaced after parsing, through setPersonalContext; the other sections
 * keep what the parser wrote. Java serialization of the whole response succeeds only if every
 * non-null nested config object is itself Serializable.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.norrilor.serendipity.internal.servicelayer.serialisable.config.AnonSamplingConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.BasicConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.CLibConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.ConnectivityConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.GeofenceConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.HistoryConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.JourneyConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.MediaConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.NativeConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.PersonalConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.VerificationConfig;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseConfig implements Serializable {

  /**
   * A fixed serialVersionUID keeps previously serialized instances readable while the field layout
   * stays compatible; changing it makes them fail to deserialize.
   */
  private static final long serialVersionUID = -3135103397785759627L;

  @SerializedName("basic")
  private BasicConfig basicConfig;

  @SerializedName("anon_sampling")
  private AnonSamplingConfig anonSamplingConfig;

  @SerializedName("geo_fence")
  private GeofenceConfig geoFenceConfig;

  @SerializedName("journey")
  private JourneyConfig journeyConfig;

  @SerializedName("connectivity")
  private ConnectivityConfig connectivityConfig;

  @SerializedName("history")
  private HistoryConfig historyConfig;

  @SerializedName("media")
  private MediaConfig mediaConfig;

  @SerializedName("verification")
  private VerificationConfig verificationConfig;

  /**
   * The JSON key personal_context differs from the field name. This is the one section with a
   * setter, so it may hold a value set in code rather than the one the server sent.
   */
  @SerializedName("personal_context")
  private PersonalConfig personalContext;

  @SerializedName("native_algo")
  private NativeConfig nativeConfig;

  @SerializedName("c_lib")
  private CLibConfig cLibConfig;

  public AnonSamplingConfig getAnonSamplingConfig() {
    return anonSamplingConfig;
  }

  public BasicConfig getBasicConfig() {
    return basicConfig;
  }

  public ConnectivityConfig getConnectivityConfig() {
    return connectivityConfig;
  }

  public GeofenceConfig getGeoFenceConfig() {
    return geoFenceConfig;
  }

  public HistoryConfig getHistoryConfig() {
    return historyConfig;
  }

  public JourneyConfig getJourneyConfig() {
    return journeyConfig;
  }

  public MediaConfig getMediaConfig() {
    return mediaConfig;
  }

  public NativeConfig getNativeConfig() {
    return nativeConfig;
  }

  public PersonalConfig getPersonalContext() {
    return personalContext;
  }

  public VerificationConfig getVerificationConfig() {
    return verificationConfig;
  }

  public CLibConfig getcLibConfig() {
    return cLibConfig;
  }

  /**
   * Replaces the parsed personal section outright; passing null clears it, and later calls to
   * getPersonalContext return whatever was set last.
   */
  public void setPersonalContext(final PersonalConfig personalContext) {
    this.personalContext = personalContext;
  }

  /**
   * Each section is printed through its own toString, or as null when absent. The label reads
   * ConfigResponse rather than the class name, which matters when searching logs.
   */
  @Override public String toString() {
    return "ConfigResponse {" +
        "basicConfig=" + basicConfig +
        ", anonSamplingConfig=" + anonSamplingConfig +
        ", geoFenceConfig=" + geoFenceConfig +
        ", journeyConfig=" + journeyConfig +
        ", connectivityConfig=" + connectivityConfig +
        ", historyConfig=" + historyConfig +
        ", mediaConfig=" + mediaConfig +
        ", verificationConfig=" + verificationConfig +
        ", personalContext=" + personalContext +
        ", nativeConfig=" + nativeConfig +
        ", cLibConfig=" + cLibConfig +
        '}';
  }
}
