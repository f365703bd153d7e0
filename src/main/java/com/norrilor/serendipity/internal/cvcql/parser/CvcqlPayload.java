/*
 * Holds a notification's content as read from JSON: message, title, image, deep link and buttons.
 * It derives the notification type from whether an image and any buttons are present. It also
 * converts its buttons into public SerendipityNotificationButton objects. ContainerAction reads
 * its content through these getters.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import app.network.ApiUtils;

import android.text.TextUtils;

import com.norrilor.serendipity.api.notification.SerendipityNotification;
import com.norrilor.serendipity.api.notification.SerendipityNotificationButton;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CvcqlPayload implements Serializable {

    private static final long serialVersionUID = 9107852175905001615L;

    @SerializedName("message")
    public String message;

    @SerializedName("title")
    public String title;

    /**
     * Starts as "" so a missing image key leaves no image. getNotificationType then treats it as
     * text-only unless a non-blank value arrives.
     */
    @SerializedName("image")
    public String imageUri = "";

    /**
     * Same default rule as imageUri: a missing deep_link key leaves "", while an explicit JSON
     * null sets null.
     */
    @SerializedName("deep_link")
    public String uri = "";

    /**
     * Starts empty so a payload without buttons iterates safely; a JSON null replaces it, which
     * getSerendipityNotificationButtons and toString treat as no buttons.
     */
    @SerializedName("buttons")
    public List<CvcqlNotificationButton> buttons = new ArrayList<>();

    public List<CvcqlNotificationButton> getButtons() {
        return buttons;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Two tests pick one of four types. With image "a.png" and one button the result is
     * IMAGE_BUTTON. With an empty image and no buttons the result is TEXT.
     */
    public SerendipityNotification.Type getNotificationType() {
        if (ApiUtils.isNotBlank(imageUri)) {
            return ApiUtils.isNotEmpty(buttons) ? SerendipityNotification.Type.IMAGE_BUTTON : SerendipityNotification.Type.IMAGE;
        } else {
            return ApiUtils.isNotEmpty(buttons) ? SerendipityNotification.Type.TEXT_BUTTON : SerendipityNotification.Type.TEXT;
        }
    }

    /**
     * The null check guards against a JSON null for buttons. Each button's text and uri are copied
     * into a new public object, so the result is a new list every call.
     */
    public List<SerendipityNotificationButton> getSerendipityNotificationButtons() {
        List<SerendipityNotificationButton> serendipityNotificationButtons = new ArrayList<>();
        if (getButtons() == null) {
            return serendipityNotificationButtons;
        }
        for (CvcqlNotificationButton cvcqlNotificationButton : getButtons()) {
            serendipityNotificationButtons.add(new SerendipityNotificationButton(cvcqlNotificationButton.getText(), cvcqlNotificationButton.getUri()));
        }
        return serendipityNotificationButtons;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public void setButtons(List<CvcqlNotificationButton> buttons) {
        this.buttons = buttons;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        // Buttons are joined with commas using each button's toString, and a null list prints as
        // "null".
        return "CvcqlPayload{" +
                "message='" + message + '\'' +
                ", title='" + title + '\'' +
                ", imageUri='" + imageUri + '\'' +
                ", uri='" + uri + '\'' +
                ", buttons=" + (buttons == null ? "null" : TextUtils.join(",", buttons)) +
                '}';    }
}
