/*
 * Holds one notification button read from JSON: its label text and its deep link.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CvcqlNotificationButton implements Serializable {

    private static final long serialVersionUID = -4242029874050990974L;
    @SerializedName("text")
    public String text;

    /**
     * Starts as "", so a button with no deep_link key keeps an empty link rather than null. An
     * explicit JSON null still sets it to null.
     */
    @SerializedName("deep_link")
    public String uri = "";

    public String getText() {
        return text;
    }

    public String getUri() {
        return uri;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "CvcqlNotificationButton{" +
                "text='" + text + '\'' +
                ", uri='" + uri + '\'' +
                '}';
    }
}
