package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.norrilor.serendipity.internal.storage.model.ContainerClassification;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One day of analytics, stored serialised and uploaded to fwm/analytics. The id is the stored
 * row's id, set when the row is read back.
 */
public class AnalyticsModel implements Serializable {

  private static final long serialVersionUID = -8514021946355013390L;

  @SerializedName("analytics_id") private String analyticsId;
  @SerializedName("frequent_location_histogram") private FrequentLocationHistogram frequentLocationHistogram;
  @SerializedName("classifications") private List<ContainerClassification> classifications;
  @SerializedName("fw_ops") private FwOps fwOps;
  @SerializedName("os_stats") private OperativeSystemStats operativeSystemStats;
  @SerializedName("day") private String day;
  @SerializedName("run_time") private String runTime;
  @SerializedName("consumption_stats") private List<ConsumptionStats> consumptionStats;
  @SerializedName("core_algo") private CoreAlgo coreAlgo;
  @SerializedName("opportunity_stats") private OpportunityStats opportunityStats;

  public AnalyticsModel(FrequentLocationHistogram frequentLocationHistogram,
                        List<ContainerClassification> classifications, FwOps fwOps,
                        OperativeSystemStats operativeSystemStats, String day, String runTime,
                        List<ConsumptionStats> consumptionStats, CoreAlgo coreAlgo,
                        OpportunityStats opportunityStats) {
    this.frequentLocationHistogram = frequentLocationHistogram;
    this.classifications = classifications;
    this.fwOps = fwOps;
    this.operativeSystemStats = operativeSystemStats;
    this.day = day;
    this.runTime = runTime;
    this.consumptionStats = consumptionStats;
    this.coreAlgo = coreAlgo;
    this.opportunityStats = opportunityStats;
  }

  public String getAnalyticsId() {
    return analyticsId;
  }

  public void setAnalyticsId(String analyticsId) {
    this.analyticsId = analyticsId;
  }
}
