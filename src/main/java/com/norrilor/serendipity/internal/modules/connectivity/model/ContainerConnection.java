/*
 * Records one connectivity snapshot: when it was taken, its UTC offset, a connectivity type code
 * and three availability flags for Wi-Fi, mobile and GPS. Every field is final and set once by the
 * constructor. Sorting goes by timestamp, while equality and hashing look only at the three
 * availability flags, so two snapshots taken at different times with the same flags are equal.
 * toString turns the numeric codes into readable labels.
 */
package com.norrilor.serendipity.internal.modules.connectivity.model;

import app.common.SdkDateUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContainerConnection implements Serializable, Comparable<ContainerConnection>
{
    private static final long serialVersionUID = -2124407149512186202L;

    @SerializedName( "timestamp" )
    private final long timestamp;
    @SerializedName( "connectivityType" )
    private final int connectivityType;
    @SerializedName( "availabilityWiFi" )
    private final int availabilityWiFi;
    @SerializedName( "availabilityMobile" )
    private final int availabilityMobile;
    @SerializedName( "availabilityGPS" )
    private final int availabilityGPS;
    @SerializedName( "offset" )
    private final long offset;

    public ContainerConnection(long timestamp, int connectivityType, int availabilityWiFi, int availabilityMobile, int availabilityGPS, long offset) {
        this.timestamp = timestamp;
        this.connectivityType = connectivityType;
        this.availabilityWiFi = availabilityWiFi;
        this.availabilityMobile = availabilityMobile;
        this.availabilityGPS = availabilityGPS;
        this.offset = offset;
    }

    /**
     * Ascending by timestamp. Because equals ignores the timestamp, a compare result of 0 and
     * equality are independent of each other here.
     */
    @Override
    public int compareTo(ContainerConnection compareContainer) {
        return Long.compare(this.timestamp, compareContainer.timestamp);
    }

    @Override
    public boolean equals(Object o) {
        if( this == o ) {
            return true;
        }

        // getClass rather than instanceof means an instance of a subclass never equals a plain
        // ContainerConnection.
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        ContainerConnection that = (ContainerConnection) o;

        // Equal only when Wi-Fi, mobile and GPS availability all match; timestamp,
        // connectivityType and offset are not checked.
        return !(that.getAvailabilityWiFi() != getAvailabilityWiFi() ||
            that.getAvailabilityMobile() != getAvailabilityMobile() ||
            that.getAvailabilityGPS() != getAvailabilityGPS());
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal objects share a hash; for example,
        // flags 1, 0, 1 give (1*31 + 0)*31 + 1 = 962.
        int result = getAvailabilityWiFi();
        result = 31 * result + getAvailabilityMobile();
        result = 31 * result + getAvailabilityGPS();
        return result;
    }

    public int getAvailabilityGPS() {
        return availabilityGPS;
    }

    public int getAvailabilityMobile() {
        return availabilityMobile;
    }

    public int getAvailabilityWiFi() {
        return availabilityWiFi;
    }

    public int getConnectivityType() {
        return connectivityType;
    }

    public long getOffset() {
        return offset;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        String strConnectivityType = "CONNECTION_TYPE_UNKNOWN";
        // Codes 1 to 5 map to named types; any other value, 0 included, keeps the UNKNOWN label.
        switch( this.connectivityType ) {
            case 1:
                strConnectivityType = "CONNECTION_TYPE_NONE";
                break;
            case 2:
                strConnectivityType = "CONNECTION_TYPE_WIFI";
                break;
            case 3:
                strConnectivityType = "CONNECTION_TYPE_2G";
                break;
            case 4:
                strConnectivityType = "CONNECTION_TYPE_3G";
                break;
            case 5:
                strConnectivityType = "CONNECTION_TYPE_4G";
                break;
        }

        String strAvailabilityWiFi = "CONNECTION_UNAVAILABLE";
        // Only the value 1 counts as available; 0, 2 or any other value prints as unavailable. The
        // same rule holds for mobile and GPS below.
        if( this.availabilityWiFi == 1 ) {
            strAvailabilityWiFi = "CONNECTION_AVAILABLE";
        }

        String strAvailabilityMobile = "CONNECTION_UNAVAILABLE";
        if( this.availabilityMobile == 1 ) {
            strAvailabilityMobile = "CONNECTION_AVAILABLE";
        }

        String strAvailabilityGPS = "CONNECTION_UNAVAILABLE";
        if( this.availabilityGPS == 1 ) {
            strAvailabilityGPS = "CONNECTION_AVAILABLE";
        }

        // The timestamp is formatted together with the stored offset through SdkDateUtils rather
        // than printed as raw millis.
        return "Connectivity [\n" +
            "timestamp: " + SdkDateUtils.formatDateTimeWithOffset(this.timestamp, offset) + "\n" +
            "connectivityType: " + strConnectivityType + "\n" +
            "availabilityWiFi: " + strAvailabilityWiFi + "\n" +
            "availabilityMobile: " + strAvailabilityMobile + "\n" +
            "availabilityGPS: " + strAvailabilityGPS + "\n" +
            "]";
    }
}
