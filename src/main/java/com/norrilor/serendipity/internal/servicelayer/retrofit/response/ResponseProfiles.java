/*
 * Holds the profile definitions list that Gson reads from the profiles key, parsing each entry as
 * a CvcqlProfileParent. The setter lets code replace the parsed list after the response arrives.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import app.network.ApiUtils;

import android.text.TextUtils;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileParent;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Response from the profile definitions api.
 */
public class ResponseProfiles implements Serializable {

  private static final long serialVersionUID = 2320356148874110149L;

  /**
   * The field name differs from the JSON key profiles, so keep the annotation when renaming the
   * field.
   */
  @SerializedName("profiles") public List<CvcqlProfileParent> cvcqlProfileParentList;

  public List<CvcqlProfileParent> getCvcqlProfileParentList() {
    return cvcqlProfileParentList;
  }

  public void setCvcqlProfileParentList(final List<CvcqlProfileParent> cvcqlProfileParentList) {
    this.cvcqlProfileParentList = cvcqlProfileParentList;
  }

  /**
   * The label reads CvcqlProfiles, not the class name. When ApiUtils.isNotEmpty returns false for
   * the list, null is printed in place of the comma-joined entries.
   */
  @Override public String toString() {
    return "CvcqlProfiles{" +
        "cvcqlProfileParentList=" +
        (ApiUtils.isNotEmpty(cvcqlProfileParentList) ? TextUtils.join(",", cvcqlProfileParentList) : "null") +
        '}';
  }
}
