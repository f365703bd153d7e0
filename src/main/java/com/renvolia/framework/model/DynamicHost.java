package com.renvolia.framework.model;

/**
 * A host that serves one type of request, with the timeout (seconds) to use with it and how it
 * last answered.
 */
public class DynamicHost {

    public String hostName;
    public int timeout;
    public long responseTime;
    public boolean error;

    public DynamicHost(String hostName, int timeout) {
        this.hostName = hostName;
        this.timeout = timeout;
    }
}
