package com.renvolia.framework.model;

/**
 * A piece of stream metadata and the time (ms) it arrived, kept until it is due to be shown.
 */
public class MetaData {

    public String metadata;
    public long receiveTime;

    public MetaData(String metadata, long receiveTime) {
        this.metadata = metadata;
        this.receiveTime = receiveTime;
    }
}
