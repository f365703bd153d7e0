/*
 * Records one profile action as the SDK stores and tracks it, with Gson JSON keys on every field.
 * Either constructor builds it from a CvcqlProfileAction. Both copy the identifying fields, turn
 * the expiry into an end-of-day value, capture the device time zone offset and the receipt time,
 * and keep the whole source action as JSON next to its payload. The error constructor also sets an
 * error code and time, and the other sets a schedule time and queue state. Display, click and
 * foreground flags change later through setters. getSerendipityNotification and the content
 * getters all read cvcqlPayload, so it must be non-null before any of them is called.
 */
package com.norrilor.serendipity.internal.cvcql.action;

import app.common.SdkDateUtils;

import android.graphics.Bitmap;

import com.norrilor.serendipity.api.notification.SerendipityNotification;
import com.norrilor.serendipity.api.notification.SerendipityNotificationButton;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlPayload;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileAction;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ContainerAction implements Serializable {

    /**
     * An explicit serialVersionUID keeps Java deserialization of stored instances working across
     * compatible changes to the class, as long as the value is left unchanged.
     */
    private static final long serialVersionUID = -4924945103523457952L;

    /**
     * This field is public, unlike most of the others, so callers can write it without going
     * through setActionVersion.
     */
    @SerializedName("action_version")
    public int actionVersion;

    @SerializedName("min_profile_version")
    private int minProfileVersion;

    @SerializedName("cvcql_version")
    private String cvcqlVersion;

    @SerializedName("action_id")
    private String actionId;

    @SerializedName("profile_name")
    private String profileName;

    /**
     * Only the five-argument constructor or setAbsoluteTimestamp sets this. An action from the
     * error constructor keeps 0 here, and getSerendipityNotification turns that into a Date at
     * time 0.
     */
    @SerializedName("absolute_timestamp")
    private long absoluteTimestamp;

    /**
     * Filled from SdkDateUtils.getTimeZoneOffset when the object is built, so it reflects the
     * device zone at creation, not when it is read.
     */
    @SerializedName("offset")
    private long offset;

    @SerializedName("action_type")
    private CvcqlAction.Type actionType;

    /**
     * Holds the complete source CvcqlProfileAction as Gson JSON text, so details not copied into
     * other fields are still kept with this record.
     */
    @SerializedName("serialised")
    private String serialised;

    /**
     * Holds the error code passed to the error constructor. It stays 0 for actions built by the
     * five-argument constructor.
     */
    @SerializedName("action_error")
    private int actionError;

    /**
     * The queued, displayed, clicked and foreground flags all start false. Apart from actionQueued
     * in the five-argument constructor, they change only through their setters.
     */
    @SerializedName("action_queued")
    private boolean actionQueued;

    @SerializedName("action_displayed")
    private boolean actionDisplayed;

    @SerializedName("action_clicked")
    private boolean actionClicked;

    @SerializedName("action_foreground")
    private boolean actionForeground;

    @SerializedName("action_timestamp")
    private long actionTimestamp;

    @SerializedName("error_timestamp")
    private long errorTimestamp;

    /**
     * Neither constructor sets this, so it is null until setBitmap is called. toString reports
     * only whether it is present.
     */
    @SerializedName("bitmap")
    private Bitmap bitmap;

    @SerializedName("cvcql_payload")
    private CvcqlPayload cvcqlPayload;

    /**
     * Public like actionVersion. Both constructors store the end-of-day millis for the action's
     * expiry instead of the raw value.
     */
    @SerializedName("expires")
    public long expires;

    /**
     * Wall-clock millis taken when a constructor runs. The no-arg constructor leaves it 0 until it
     * is set or deserialized.
     */
    @SerializedName("received_timestamp")
    private long receivedTimestamp;

    /**
     * Builds the public notification from the payload getters plus absoluteTimestamp, turned into
     * a Date through Calendar. For example, 60000 gives a Date one minute after time 0. Throws
     * NullPointerException when cvcqlPayload is null.
     */
    public SerendipityNotification getSerendipityNotification() {
        SerendipityNotification.Type notificationType = getNotificationType();
        long absoluteTimestamp = getAbsoluteTimestamp();
        SimpleDateFormat dateFormat = SdkDateUtils.DATE_FORMAT;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(absoluteTimestamp);
        Date time = calendar.getTime();
        String title = getTitle();
        String text = getText();
        String uri = getUri();
        List<SerendipityNotificationButton> buttons = getButtons();
        String imageUri = getImageUri();
        return new SerendipityNotification(notificationType, time, title, text, uri, buttons, imageUri);
    }

    /**
     * Leaves every field at its default, with cvcqlPayload null. Gson can use it to deserialize,
     * and the payload-backed getters need setCvcqlPayload or deserialization first.
     */
    public ContainerAction() {
    }

    /**
     * Creates an action that carries an error.
     *
     * @param action     the {@link CvcqlProfileAction}
     * @param actionType {@link com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction.Type}
     * @param actionError error type
     * @param errorTimestamp timestamp of the error
     */
    public ContainerAction(CvcqlProfileAction action, CvcqlAction.Type actionType, int actionError, long errorTimestamp) {

        // A null profile name is stored as "", so code reading getProfileName from an action built
        // here never gets null.
        this.profileName = action.getProfileName() == null ? "" : action.getProfileName();
        this.cvcqlVersion = action.getCvcqlVersion();
        this.minProfileVersion = action.getMinProfileVersion();
        this.actionVersion = action.getActionVersion();
        this.actionId = action.getActionId();
        // SdkDateUtils.getEndOfDayMillis turns the action's expiry into the end of that day, so
        // the action stays valid for the whole day.
        this.expires = SdkDateUtils.getEndOfDayMillis(action.getExpires());
        this.actionError = actionError;
        this.errorTimestamp = errorTimestamp;
        this.offset = SdkDateUtils.getTimeZoneOffset();
        this.actionType = actionType;
        // A new Gson instance writes the whole action with CvcqlProfileAction as the declared
        // type.
        this.serialised = new Gson().toJson(action, CvcqlProfileAction.class);
        // action.getCvcqlNotification() must be non-null here, or construction fails with
        // NullPointerException.
        this.cvcqlPayload = action.getCvcqlNotification().getPayload();
        this.receivedTimestamp = System.currentTimeMillis();
    }

    /**
     * Creates an action with its absolute timestamp and queue state.
     *
     * @param action     the {@link CvcqlProfileAction}
     * @param actionType {@link com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction.Type}
     * @param absoluteTimestamp absolute timestamp of the action
     * @param actionQueued whether the action is queued
     * @param actionTimestamp timestamp of the action
     */
    public ContainerAction(CvcqlProfileAction action, CvcqlAction.Type actionType, long absoluteTimestamp, boolean actionQueued, long actionTimestamp) {

        // Fills the same shared fields as the error constructor. It then sets absoluteTimestamp,
        // actionQueued and actionTimestamp, leaving actionError and errorTimestamp at 0.
        this.profileName = action.getProfileName() == null ? "" : action.getProfileName();
        this.cvcqlVersion = action.getCvcqlVersion();
        this.minProfileVersion = action.getMinProfileVersion();
        this.actionVersion = action.getActionVersion();
        this.actionId = action.getActionId();
        this.expires = SdkDateUtils.getEndOfDayMillis(action.getExpires());
        this.absoluteTimestamp = absoluteTimestamp;
        this.offset = SdkDateUtils.getTimeZoneOffset();
        this.actionType = actionType;
        this.serialised = new Gson().toJson(action, CvcqlProfileAction.class);
        this.cvcqlPayload = action.getCvcqlNotification().getPayload();
        this.actionQueued = actionQueued;
        this.actionTimestamp = actionTimestamp;
        this.receivedTimestamp = System.currentTimeMillis();
    }

    public long getAbsoluteTimestamp() {
        return absoluteTimestamp;
    }

    public int getActionError() {
        return actionError;
    }

    public String getActionId() {
        return actionId;
    }

    public long getActionTimestamp() {
        return actionTimestamp;
    }

    public CvcqlAction.Type getActionType() {
        return actionType;
    }

    public int getActionVersion() {
        return actionVersion;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Builds a new list of public button objects on each call, keeping the payload's order. The
     * list is empty when the payload's buttons are null.
     */
    public List<SerendipityNotificationButton> getButtons() {
        return cvcqlPayload.getSerendipityNotificationButtons();
    }

    public CvcqlPayload getCvcqlPayload() {
        return cvcqlPayload;
    }

    public String getCvcqlVersion() {
        return cvcqlVersion;
    }

    public long getErrorTimestamp() {
        return errorTimestamp;
    }

    public long getExpires() {
        return expires;
    }

    public String getImageUri() {
        return cvcqlPayload.getImageUri();
    }

    public int getMinProfileVersion() {
        return minProfileVersion;
    }

    /**
     * The payload picks the type from whether it has a non-blank image and any buttons. Like the
     * other payload-backed getters, this needs cvcqlPayload to be non-null.
     */
    public SerendipityNotification.Type getNotificationType() {
        return cvcqlPayload.getNotificationType();
    }

    public long getOffset() {
        return offset;
    }

    public String getProfileName() {
        return profileName;
    }

    public long getReceivedTimestamp() {
        return receivedTimestamp;
    }

    public String getSerialised() {
        return serialised;
    }

    public String getText() {
        return cvcqlPayload.getMessage();
    }

    public String getTitle() {
        return cvcqlPayload.getTitle();
    }

    public String getUri() {
        return cvcqlPayload.getUri();
    }

    public boolean isActionClicked() {
        return actionClicked;
    }

    public boolean isActionDisplayed() {
        return actionDisplayed;
    }

    public boolean isActionForeground() {
        return actionForeground;
    }

    public boolean isActionQueued() {
        return actionQueued;
    }

    public void setAbsoluteTimestamp(long absoluteTimestamp) {
        this.absoluteTimestamp = absoluteTimestamp;
    }

    public void setActionClicked(boolean actionClicked) {
        this.actionClicked = actionClicked;
    }

    public void setActionDisplayed(boolean actionDisplayed) {
        this.actionDisplayed = actionDisplayed;
    }

    public void setActionError(int actionError) {
        this.actionError = actionError;
    }

    public void setActionForeground(boolean actionForeground) {
        this.actionForeground = actionForeground;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setActionQueued(boolean actionQueued) {
        this.actionQueued = actionQueued;
    }

    public void setActionTimestamp(long actionTimestamp) {
        this.actionTimestamp = actionTimestamp;
    }

    public void setActionType(CvcqlAction.Type actionType) {
        this.actionType = actionType;
    }

    public void setActionVersion(int actionVersion) {
        this.actionVersion = actionVersion;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setCvcqlPayload(CvcqlPayload cvcqlPayload) {
        this.cvcqlPayload = cvcqlPayload;
    }

    public void setCvcqlVersion(String cvcqlVersion) {
        this.cvcqlVersion = cvcqlVersion;
    }

    public void setErrorTimestamp(long errorTimestamp) {
        this.errorTimestamp = errorTimestamp;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public void setMinProfileVersion(int minProfileVersion) {
        this.minProfileVersion = minProfileVersion;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setReceivedTimestamp(long receivedTimestamp) {
        this.receivedTimestamp = receivedTimestamp;
    }

    public void setSerialised(String serialised) {
        this.serialised = serialised;
    }

    @Override
    public String toString() {
        // Timestamp fields go through SdkDateUtils.formatMillis, and the bitmap is reduced to a
        // presence flag. The full serialised JSON is included, so the output can be long.
        return "ContainerAction{" +
                "expires=" + SdkDateUtils.formatMillis(expires) +
                ", actionVersion=" + actionVersion +
                ", minProfileVersion=" + minProfileVersion +
                ", cvcqlVersion='" + cvcqlVersion + '\'' +
                ", actionId='" + actionId + '\'' +
                ", profileName='" + profileName + '\'' +
                ", absoluteTimestamp=" + absoluteTimestamp +
                ", offset=" + offset +
                ", actionType=" + actionType +
                ", serialised='" + serialised + '\'' +
                ", actionError=" + actionError +
                ", actionQueued=" + actionQueued +
                ", actionDisplayed=" + actionDisplayed +
                ", actionClicked=" + actionClicked +
                ", actionForeground=" + actionForeground +
                ", actionTimestamp=" + SdkDateUtils.formatMillis(actionTimestamp) +
                ", errorTimestamp=" + SdkDateUtils.formatMillis(errorTimestamp) +
                ", bitmap=" + (bitmap != null) +
                ", cvcqlPayload=" + cvcqlPayload +
                ", receivedTimestamp=" + SdkDateUtils.formatMillis(receivedTimestamp) +
                '}';
    }
}
