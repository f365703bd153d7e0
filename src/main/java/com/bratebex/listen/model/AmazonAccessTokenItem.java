package com.bratebex.listen.model;

/**
 * The token answer of Amazon's OAuth token endpoint (Gson; keys as sent).
 */
public class AmazonAccessTokenItem {

    public String access_token;
    public String refresh_token;
}
