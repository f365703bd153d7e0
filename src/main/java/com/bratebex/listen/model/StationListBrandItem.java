package com.bratebex.listen.model;

/**
 * The brand a station belongs to (Gson; keys as the field names).
 */
public class StationListBrandItem {
    public String brandCode;
    public String brandName;
}
