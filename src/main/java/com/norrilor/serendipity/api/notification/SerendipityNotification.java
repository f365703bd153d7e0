/*
 * Serializable description of a notification, which SerendipityReceiver reads from an intent extra
 * and hands to onRaiseNotification. Type, date, title, text and buttons are set only through the
 * full constructor, while the two URIs can also be changed later through setters.
 */
package com.norrilor.serendipity.api.notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Model for the Notification which will be sent to the caller of {@link com.norrilor.serendipity.api.SerendipityReceiver}
 */
public class SerendipityNotification implements Serializable {

    /**
     * A fixed id keeps instances that were serialized earlier readable; changing it makes those
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = -2124958647240768609L;

    /**
     * Names the four layouts as combinations of text or image, each with or without buttons.
     */
    public enum Type {
        TEXT,
        TEXT_BUTTON,
        IMAGE,
        IMAGE_BUTTON
    }

    private Type type;
    private Date date;
    private String title;
    private String text;
    /**
     * Starts empty rather than null only when the no-arg constructor is used; the full constructor
     * stores whatever it is given, null included.
     */
    private String uri = "";
    private String imageUri = "";
    /**
     * Starts as an empty list for the no-arg constructor; the full constructor keeps the list
     * reference it is passed.
     */
    private List<SerendipityNotificationButton> buttons = new ArrayList<>();

    /**
     * Leaves type, date, title and text null, so readers of an instance built this way must expect
     * nulls.
     */
    public SerendipityNotification() {
    }

    public SerendipityNotification(Type type, Date date, String title, String text, String uri, List<SerendipityNotificationButton> buttons, String imageUri) {
        this.type = type;
        this.date = date;
        this.title = title;
        this.text = text;
        this.uri = uri;
        this.buttons = buttons;
        this.imageUri = imageUri;
    }

    public List<SerendipityNotificationButton> getButtons() {
        return buttons;
    }

    public Date getDate() {
        return date;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        // Buttons are printed through each button's own toString.
        return "SerendipityNotification{" +
                "type=" + type +
                ", date=" + date +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", uri='" + uri + '\'' +
                ", imageUri='" + imageUri + '\'' +
                ", buttons=" + buttons +
                '}';
    }
}
