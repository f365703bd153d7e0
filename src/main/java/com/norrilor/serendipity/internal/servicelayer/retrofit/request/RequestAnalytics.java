package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.AnalyticsModel;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Body of fwm/analytics: the daily analytics records not sent yet.
 */
public class RequestAnalytics implements Serializable {

  private static final long serialVersionUID = -2759315664403262101L;

  @SerializedName("client_id") private final String clientId;
  @SerializedName("framework_id") private final String frameworkId;
  @SerializedName("analytics") private final List<AnalyticsModel> analytics;
  @SerializedName("version") private final int version;
  @SerializedName("revision") private final int revision;
  @SerializedName("app_name") private final String appName;
  @SerializedName("app_version") private final String appVersion;

  public RequestAnalytics(String clientId, String frameworkId, List<AnalyticsModel> analytics, int version,
                          int revision, String appName, String appVersion) {
    this.clientId = clientId;
    this.frameworkId = frameworkId;
    this.analytics = analytics;
    this.version = version;
    this.revision = revision;
    this.appName = appName;
    this.appVersion = appVersion;
  }
}
