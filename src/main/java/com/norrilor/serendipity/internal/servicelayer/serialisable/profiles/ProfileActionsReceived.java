/*
 * Records what happened to one profile action on the device: its id, four notification flags for
 * queued, displayed, clicked and foreground, and two timestamps, one for when the action was
 * received and one for the action itself. Gson maps each private field to the snake_case key in
 * its @SerializedName. The getters and setters give plain read and write access, and nothing ties
 * the flags to one another, so for example clicked can be true while displayed is false.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.profiles;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProfileActionsReceived implements Serializable {

    private static final long serialVersionUID = -3773499248080462483L;

    /**
     * Leaves every flag false and both strings null until setters run or Gson fills the fields.
     * JSON keys that are absent keep these defaults.
     */
    public ProfileActionsReceived() {

    }

    /**
     * The four booleans and the two trailing Strings each sit next to values of the same type, so
     * a swapped argument compiles without error. actionReceivedTimestamp comes before
     * actionTimestamp, and actionId is the first argument.
     */
    public ProfileActionsReceived (String  actionId,
                                   boolean notificationQueued,
                                   boolean notificationDisplayed,
                                   boolean notificationClicked,
                                   boolean notificationForeground,
                                   String actionReceivedTimestamp,
                                   String actionTimestamp) {
        this.actionId = actionId;
        this.notificationQueued = notificationQueued;
        this.notificationDisplayed = notificationDisplayed;
        this.notificationClicked = notificationClicked;
        this.notificationForeground = notificationForeground;
        this.actionReceivedTimestamp = actionReceivedTimestamp;
        this.actionTimestamp = actionTimestamp;
    }

    public String getActionId() {
        return actionId;
    }

    public String getActionReceivedTimestamp() {
        return actionReceivedTimestamp;
    }

    public String getActionTimestamp() {
        return actionTimestamp;
    }

    public boolean isNotificationClicked() {
        return notificationClicked;
    }

    public boolean isNotificationDisplayed() {
        return notificationDisplayed;
    }

    public boolean isNotificationForeground() {
        return notificationForeground;
    }

    public boolean isNotificationQueued() {
        return notificationQueued;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setActionReceivedTimestamp(String actionReceivedTimestamp) {
        this.actionReceivedTimestamp = actionReceivedTimestamp;
    }

    public void setActionTimestamp(String actionTimestamp) {
        this.actionTimestamp = actionTimestamp;
    }

    public void setNotificationClicked(boolean notificationClicked) {
        this.notificationClicked = notificationClicked;
    }

    public void setNotificationDisplayed(boolean notificationDisplayed) {
        this.notificationDisplayed = notificationDisplayed;
    }

    public void setNotificationForeground(boolean notificationForeground) {
        this.notificationForeground = notificationForeground;
    }

    public void setNotificationQueued(boolean notificationQueued) {
        this.notificationQueued = notificationQueued;
    }

    @SerializedName("action_id")
    private String  actionId;

    @SerializedName("notification_queued")
    private boolean notificationQueued;

    @SerializedName("notification_displayed")
    private boolean notificationDisplayed;

    @SerializedName("notification_clicked")
    private boolean notificationClicked;

    @SerializedName("notification_foreground")
    private boolean notificationForeground;

    /**
     * Both timestamps are kept exactly as the strings given; nothing here parses, compares or
     * validates their format.
     */
    @SerializedName("action_received_timestamp")
    private String actionReceivedTimestamp;

    @SerializedName("action_timestamp")
    private String actionTimestamp;
}
