/*
 * Serializable label-and-URI pair for one button inside SerendipityNotification's button list,
 * with Gson names mapping it to the JSON keys button_text and uri.
 */
package com.norrilor.serendipity.api.notification;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A model for the notification buttons which can be displayed
 */
public class SerendipityNotificationButton implements Serializable {
    /**
     * Fixed so that buttons serialized inside a notification stay readable.
     */
    private static final long serialVersionUID = 8222352156857594914L;

    @SerializedName("button_text")
    private String buttonText;
    /**
     * Starts empty rather than null unless the two-argument constructor sets it.
     */
    @SerializedName("uri")
    private String uri = "";

    public SerendipityNotificationButton() {
    }

    public SerendipityNotificationButton(String buttonText, String uri) {
        this.buttonText = buttonText;
        this.uri = uri;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "SerendipityNotificationButton{" +
                "buttonText='" + buttonText + '\'' +
                ", uri='" + uri + '\'' +
                '}';
    }
}
