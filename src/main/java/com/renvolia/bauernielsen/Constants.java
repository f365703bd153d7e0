/*
 * Holds fixed string keys and values shared across the package: content and metadata field names,
 * attribute keys, a default subbrand value, a debug-mode value, a date-time pattern, and keys and
 * status values for an account link. Every member is a public static final String, so each is a
 * compile-time constant copied into the code that uses it. The class has no state and no methods.
 */
package com.renvolia.bauernielsen;

public class Constants {

    public static final String APP_ID = "appid";
    public static final String ASSET_ID = "assetid";
    public static final String TYPE = "type";
    public static final String TYPE_CONTENT = "content";
    public static final String IS_FULL_EPISODE = "isfullepisode";
    public static final String AD_LOAD_TYPE = "adloadtype";


    /** ****************************
     * METADATA ******
     * ***************************/
    public static final String TITLE = "title";
    public static final String LENGTH = "length";
    public static final String AIR_DATE = "airdate";
    public static final String CHANNEL_NAME = "channelName";
    public static final String INSTANCE_NAME = "instanceName";
    /**
     * Keys are matched by exact case because Java string comparison is case-sensitive, and this
     * one is camelCase while the keys above are all lowercase.
     */
    public static final String IS_AUDIO ="isAudio";
    public static final String STATION_TYPE = "stationType";
    public static final String STATION_ID = "stationId";
    public static final String PROGRAM = "program";
    public static final String SUB_BRAND = "subbrand";
    public static final String SFCODE = "sfcode";
    public static final String SCHEDULED_END_DATE = "scheduledEndDate";

    /**
     * This differs from DEBUG_MODE below: this value is "DEBUG", and DEBUG_MODE has its own
     * separate value.
     */
    public static final String DEBUG = "DEBUG";

    /***************************
     * NIELSEN ATTRIBUTES ******
     ***************************/

    public final static String NIELSEN_ATRR_APP_ID = "nielsenAppId";
    public final static String NIELSEN_ATRR_DEBUG_MODE = "nielsenDebugMode";
    public final static String NIELSEN_ATRR_SFCODE = "nielsenSfcode";
    public final static String NIELSEN_ATRR_ENABLE = "nielsenEnable";
    public final static String NIELSEN_DEFAULT_SUBBRAND = "c10";
    public final static String DEBUG_MODE ="nol_devDebug";
    /**
     * The pattern has no separator between date and time and uses 24-hour "HH", so for example
     * 2pm formats as "14" and 2am as "02".
     */
    public final static  String DATE_TIME_FORMAT ="yyyy-MM-ddHH:mm:ss";

    /** **********************************
     * Alexa Link related constants
     * **********************************/
    public static final String ALEXA_PACKAGE_NAME = "com.amazon.dee.app";
    /**
     * These status strings are compared exactly, and the enabled value ends in "D" while the
     * disabled one does not, so use the constants rather than retyping either form.
     */
    public static final String ALEXA_REFRESH_TOKEN = "alexa_refresh_token";
    public static final String ALEXA_LINK_STATUS_ENABLED = "ENABLED";
    public static final String ALEXA_LINK_STATUS_DISABLE = "DISABLE";

}
