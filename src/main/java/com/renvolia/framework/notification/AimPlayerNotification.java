package com.renvolia.framework.notification;

import android.app.Service;

import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.StreamingServiceNotification;

/**
 * Makes the player notifications: each player keeps a Builder with its notification settings and
 * builds a StreamingServiceNotification for its service from it.
 */
public final class AimPlayerNotification {

    private AimPlayerNotification() {
    }

    public static class Builder {

        private Service service;
        private MediaButtonConfig mediaButtonConfig;
        private boolean useNewNotificationBehaviour;
        private boolean showNewNotificationInForeground;
        private String notificationColor;
        private boolean colorized;
        private boolean textColorized;

        public Builder setService(Service service) {
            this.service = service;
            return this;
        }

        public Builder setMediaButtonConfig(MediaButtonConfig mediaButtonConfig) {
            this.mediaButtonConfig = mediaButtonConfig;
            return this;
        }

        public Builder setUseNewNotificationBehaviour(boolean useNewNotificationBehaviour) {
            this.useNewNotificationBehaviour = useNewNotificationBehaviour;
            return this;
        }

        public Builder setShowNewNotificationInForeground(boolean showNewNotificationInForeground) {
            this.showNewNotificationInForeground = showNewNotificationInForeground;
            return this;
        }

        /**
         * Kept with the builder's settings; the notification made by build() draws the platform's
         * media style, which has no colour of its own.
         */
        public void setNotificationColor(String color) {
            this.notificationColor = color;
        }

        public void setNotificationColorized(boolean isColorized, boolean isTextColorized) {
            this.colorized = isColorized;
            this.textColorized = isTextColorized;
        }

        public AimPlayerNotificationProtocol build(Service service, Class<?> activityClass) {
            Service target = service != null ? service : this.service;
            AimPlayerNotificationProtocol notification = new StreamingServiceNotification(target, activityClass, null, useNewNotificationBehaviour);
            notification.setMediaButtons(mediaButtonConfig);
            notification.setShowNewNotificationInForeground(showNewNotificationInForeground);
            return notification;
        }
    }
}
