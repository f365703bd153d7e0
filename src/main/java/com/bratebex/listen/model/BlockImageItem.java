package com.bratebex.listen.model;

/**
 * An image of a promo block: type "feed" or "highlighted" (Gson).
 */
public class BlockImageItem {
    public String type;
    public String url;
}
