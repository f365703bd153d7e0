package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Daily framework operations: config fetches, POI fetches, failed authentications and API errors.
 */
public class FwOps implements Serializable {

  private static final long serialVersionUID = 2583607417940217370L;

  @SerializedName("config_count") private final int configCount;
  @SerializedName("poi_count") private final int poiCount;
  @SerializedName("auth_fail_count") private final int authFailCount;
  @SerializedName("errors") private final List<APIError> errors;

  public FwOps(int configCount, int poiCount, int authFailCount, List<APIError> errors) {
    this.configCount = configCount;
    this.poiCount = poiCount;
    this.authFailCount = authFailCount;
    this.errors = errors;
  }
}
