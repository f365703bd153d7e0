package com.bratebex.listen.model;

/**
 * What a deep link asks for, from its host.
 */
public enum DeepLinkActionType {
    NONE, HOME, SHOWS, QUEUE, MY_LIST, SETTINGS, LISTEN_AGAIN, BOX_SET, PODCAST, RADIO, WEB, LOGIN, BRAND, PREMIUM, EVENT, ALEXA_FLOW, STATION_CODE
}
