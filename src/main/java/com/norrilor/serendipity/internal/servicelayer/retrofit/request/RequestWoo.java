package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import com.norrilor.serendipity.internal.servicelayer.serialisable.woo.RetrofitWoO;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Body of core/windows_of_opportunity: the windows generated at generation_time.
 */
public class RequestWoo implements Serializable {

  private static final long serialVersionUID = 8035472113965024750L;

  @SerializedName("client_id") private final String clientId;
  @SerializedName("framework_id") private final String frameworkId;
  @SerializedName("woos") private final List<RetrofitWoO> woos;
  @SerializedName("version") private final int version;
  @SerializedName("revision") private final int revision;
  @SerializedName("app_name") private final String appName;
  @SerializedName("app_version") private final String appVersion;
  @SerializedName("generation_time") private final String generationTime;

  public RequestWoo(String clientId, String frameworkId, List<RetrofitWoO> woos, int version, int revision,
                    String appName, String appVersion, String generationTime) {
    this.clientId = clientId;
    this.frameworkId = frameworkId;
    this.woos = woos;
    this.version = version;
    this.revision = revision;
    this.appName = appName;
    this.appVersion = appVersion;
    this.generationTime = generationTime;
  }
}
