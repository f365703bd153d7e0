/*
 * Holds sampling settings that Gson fills from JSON by the key in each @SerializedName, which Java
 * serialization can also persist; fields whose key is absent keep their zero default.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AnonSamplingConfig implements Serializable {

    /**
     * Public key string offered to callers; no field or method in this class reads it.
     */
    public static final String DECIMATION_FACTOR = "decimation_factor";
    /**
     * Changing this value makes streams written with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1151274024363734154L;
    @SerializedName(value = "slate_decimation_factor")
    private int decimationFactor;
    @SerializedName(value = "bimble_decimation_factor")
    private int bimbleDecimationFactor;
    @SerializedName(value = "base_zoom_level")
    private int baseZoomLevel;
    @SerializedName(value = "num_zoom_levels")
    private int numZoomLevels;

    public int getBaseZoomLevel() {
        return baseZoomLevel;
    }

    public int getBimbleDecimationFactor() {
        return bimbleDecimationFactor;
    }

    public int getDecimationFactor() {
        return decimationFactor;
    }

    public int getNumZoomLevels() {
        return numZoomLevels;
    }

    /**
     * The only setter, so decimationFactor is the one value code can change after loading.
     */
    public void setDecimationFactor(int decimationFactor) {
        this.decimationFactor = decimationFactor;
    }

    @Override
    public String toString() {
        // Every number is wrapped in quotes, so a factor of 4 prints as
        // slate_decimation_factor='4'.
        return "AnonSamplingConfig{" +
                "slate_decimation_factor='" + decimationFactor + '\'' +
                ", bimble_decimation_factor='" + bimbleDecimationFactor + '\'' +
                ", base_zoom_level='" + baseZoomLevel + '\'' +
                ", num_zoom_levels='" + numZoomLevels + '\'' +
                '}';
    }
}
