package com.norrilor.serendipity.internal.servicelayer.serialisable.ralderen;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A postcode with its socio-economic codes and administrative area.
 */
public class SeiPostcode implements Serializable {

  private static final long serialVersionUID = 2203818419761521946L;

  @SerializedName("postcode") private String postcode;
  @SerializedName("acorn_code") private int acornCode;
  @SerializedName("ons_code") private String onsCode;
  @SerializedName("experian_code") private String experianCode;
  @SerializedName("area") private SeiArea seiArea;

  public String getPostcode() {
    return postcode;
  }

  public int getAcornCode() {
    return acornCode;
  }

  public String getOnsCode() {
    return onsCode;
  }

  public String getExperianCode() {
    return experianCode;
  }

  public SeiArea getSeiArea() {
    return seiArea;
  }
}
