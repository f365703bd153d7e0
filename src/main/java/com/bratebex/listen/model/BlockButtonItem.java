package com.bratebex.listen.model;

/**
 * A button of a promo block (Gson).
 */
public class BlockButtonItem {
    public String url;
    public String text;
}
