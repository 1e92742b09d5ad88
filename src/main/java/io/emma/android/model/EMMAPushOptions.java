/*
 * Holds a fixed set of notification settings: the activity class to open, the icon resource, the
 * color, and the channel name and id. It is built through the nested Builder, which takes the
 * activity and icon up front and lets the color and channel values be set by chained calls.
 * build() copies the builder's current values into a new immutable, serializable instance.
 */
package io.emma.android.model;

import android.graphics.Color;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
public final class EMMAPushOptions implements Serializable {

    private final Class activityToOpen;

    private final int notificationIcon;

    private final int notificationColor;

    private final String notificationChannelName;

    private final String notificationChannelId;

    /**
     * Each builder field is copied here, so later calls on the same builder do not change an
     * instance that was already built.
     */
    public EMMAPushOptions(Builder builder) {
        activityToOpen = builder.activityToOpen;
        notificationIcon = builder.notificationIcon;
        notificationColor = builder.notificationColor;
        notificationChannelName = builder.notificationChannelName;
        notificationChannelId = builder.notificationChannelId;
    }

    public Class getActivityToOpen() {
        return activityToOpen;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    public String getNotificationChannelName() {
        return notificationChannelName;
    }

    public int getNotificationColor() {
        return notificationColor;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public static class Builder {

        private Class activityToOpen;
        private int notificationIcon;
        /**
         * The color is white unless setNotificationColor is called; the channel name and id stay
         * null unless they are set.
         */
        private int notificationColor = Color.WHITE;
        private String notificationChannelName;
        private String notificationChannelId;

        /**
         * The activity and icon are set only here, because the Builder has no setters for them.
         */
        public Builder(Class activityToOpen, int notificationIcon) {
            this.activityToOpen = activityToOpen;
            this.notificationIcon = notificationIcon;
        }

        public EMMAPushOptions build() {
            return new EMMAPushOptions(this);
        }

        public Builder setNotificationChannelId(String notificationChannelId) {
            this.notificationChannelId = notificationChannelId;
            return this;
        }

        public Builder setNotificationChannelName(String notificationChannelName) {
            this.notificationChannelName = notificationChannelName;
            return this;
        }

        public Builder setNotificationColor(int notificationColor) {
            this.notificationColor = notificationColor;
            return this;
        }
    }
}
