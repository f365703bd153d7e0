/*
 * Holds the status and export identifier that Gson reads from the framework data GET call, with
 * the identifier taken from the export_id key.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Response from framework/export api.
 */
public class ResponseExport implements Serializable {

  private static final long serialVersionUID = 7242706289835674182L;

  @SerializedName("status") public String status;
  /**
   * This field stays null when the response has no export_id key, so check it before using the
   * identifier.
   */
  @SerializedName("export_id") public String exportId;

  public String getExportId() {
    return exportId;
  }

  public String getStatus() {
    return status;
  }

  @Override public String toString() {
    return "ResponseExport{" +
        "status='" + status + '\'' +
        ", exportId='" + exportId + '\'' +
        '}';
  }
}
