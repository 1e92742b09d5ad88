/*
 * Parcelable snapshot of a received push notification. Instances come from Builder, which takes
 * the core strings, draws a random system id and collects optional title, raw JSON params, raw
 * action buttons, target activity, icon, color and channel. They also come from CREATOR when a
 * Parcel is read back. Params and action buttons are stored as raw strings and parsed on each
 * access. writeToParcel and the Parcel constructor must list fields in the same order, and only
 * some fields travel through the Parcel.
 */
package io.emma.android.model.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;

import io.emma.android.model.EMMAPushActionButton;
import io.emma.android.utils.EMMALog;

import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the notification information from the push notification
 * <p>
 */
public class EMMANotification implements Parcelable {
    /**
     * Required by the Parcelable contract; Android uses it to rebuild instances from a Parcel and
     * to allocate typed arrays.
     */
    public static final Creator<EMMANotification> CREATOR = new Creator<EMMANotification>() {
        @Override
        public EMMANotification createFromParcel(Parcel source) {
            return new EMMANotification(source);
        }

        @Override
        public EMMANotification[] newArray(int size) {
            return new EMMANotification[size];
        }
    };

    private String id;
    private String message;
    private String picture;
    private String sound;
    private String title;
    private String url;
    private String productId;
    private String rawParams;
    private String rawActionButtons;
    /**
     * Activity class to open, set through setActivityForOpen and carried across a Parcel by
     * serialization.
     */
    private Class<?> clazzToIntent;
    private int systemId;
    private String notificationChannelId;
    private String notificationChannelName;
    private int iconResource;
    private int notificationColor;

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, url, message, productId,
     * picture, sound, activity class, raw params, raw action buttons, systemId, title. Changing
     * one side without the other shifts every later value. Icon resource, color and channel id and
     * name are not written, so after a round trip they are 0 or null.
     */
    private EMMANotification(Parcel source) {
        this.id = source.readString();
        this.url = source.readString();
        this.message = source.readString();
        this.productId = source.readString();
        this.picture = source.readString();
        this.sound = source.readString();
        // The activity class travels through Java serialization, which Class supports.
        this.clazzToIntent = (Class<?>) source.readSerializable();
        this.rawParams = source.readString();
        this.rawActionButtons = source.readString();
        this.systemId = source.readInt();
        this.title = source.readString();
    }

    private EMMANotification(Builder builder) {
        this.id = builder.id;
        this.url = builder.url;
        this.message = builder.message;
        this.productId = builder.productId;
        this.picture = builder.picture;
        this.sound = builder.sound;
        this.rawParams = builder.rawParams;
        this.rawActionButtons = builder.rawActionButtons;
        this.systemId = builder.systemId;
        this.title = builder.title;
        this.clazzToIntent = builder.clazzToIntent;
        this.iconResource = builder.iconResource;
        this.notificationColor = builder.notificationColor;
        this.notificationChannelId = builder.notificationChannelId;
        this.notificationChannelName = builder.notificationChannelName;
    }


    @Override
    public int describeContents() {
        // No file descriptors are held, so no special content flags are reported.
        return 0;
    }

    /**
     * Get the {@link EMMAPushActionButton} info at the specified index
     *
     * @param index Index of the {@link EMMAPushActionButton} to retrieve the information of
     * @return {@link EMMAPushActionButton}
     */
    public EMMAPushActionButton getActionButtonAtIndex(int index) {
        // The raw action buttons are parsed again on each call, so repeated index lookups repeat
        // the parsing.
        List<EMMAPushActionButton> actionButtonsList = getActionButtons();
        EMMAPushActionButton actionButton = null;

        // Out-of-range indexes, negatives included, return null instead of throwing; with two
        // buttons, index 2 gives null.
        if (index >= 0 && index < actionButtonsList.size()) {
            actionButton = actionButtonsList.get(index);
        }

        return actionButton;
    }

    /**
     * Get the list of custom actions to the push notification
     *
     * @return List of {@link EMMAPushActionButton}
     */
    public List<EMMAPushActionButton> getActionButtons() {
        return EMMAPushActionButton.parse(this.rawActionButtons);
    }

    /**
     * Gets the notification's activity which will be launched.
     *
     * @return Activity which will be launched
     */
    public Class<?> getActivityToExecute() {
        return this.clazzToIntent;
    }

    public int getIconResource() {
        return this.iconResource;
    }

    /**
     * Notification id
     *
     * @return id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Notification message
     *
     * @return message
     */
    public String getMessage() {
        return this.message;
    }

    public String getNotificationChannelId() {
        return this.notificationChannelId;
    }

    public String getNotificationChannelName() {
        return this.notificationChannelName;
    }

    public int getNotificationColor() {
        return this.notificationColor;
    }

    /**
     * Notification hash maps
     *
     * @return Map
     */
    public Map<String, String> getParams() {
        Map<String, String> notificationMap = null;

        // Null or empty raw params give null, not an empty map; malformed JSON is logged and also
        // gives null.
        if (rawParams != null && !rawParams.isEmpty()) {
            try {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type HashMap<String, String>,
                // which a plain class literal would lose to erasure.
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                notificationMap = gson.fromJson(rawParams, type);
            } catch (JsonSyntaxException e) {
                EMMALog.e(e);
            }
        }

        return notificationMap;
    }

    /**
     * Notification picture url
     *
     * @return pictureUrl
     */
    public String getPicture() {
        return this.picture;
    }

    /**
     * Notification product id
     *
     * @return productId
     */
    public String getProductId() {
        return this.productId;
    }

    /**
     * Raw list of action buttons
     *
     * @return rawActionButtons List of raw {@link EMMAPushActionButton}
     */
    public String getRawActionButtons() {
        return this.rawActionButtons;
    }

    /**
     * Raw params
     *
     * @return rawParams
     */
    public String getRawParams() {
        return this.rawParams;
    }

    /**
     * Notification sound url
     *
     * @return sound url
     */
    public String getSound() {
        return this.sound;
    }

    /**
     * Gets the platform notification system id
     *
     * @return id
     */
    public int getSystemId() {
        return this.systemId;
    }

    public String getSystemTag() {
        // Prefixes the notification id, so id "42" gives tag "emma-42"; a null id makes concat
        // throw a NullPointerException.
        return "emma-".concat(this.id);
    }

    /**
     * Notification title
     *
     * @return title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Notification url
     *
     * @return url
     */
    public String getUrl() {
        return this.url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new parcelled field must be added both here and in the Parcel constructor, at the
        // same position.
        dest.writeString(this.id);
        dest.writeString(this.url);
        dest.writeString(this.message);
        dest.writeString(this.productId);
        dest.writeString(this.picture);
        dest.writeString(this.sound);
        dest.writeSerializable(this.clazzToIntent);
        dest.writeString(this.rawParams);
        dest.writeString(this.rawActionButtons);
        dest.writeInt(this.systemId);
        dest.writeString(this.title);
    }

    /**
     * Collects notification data before build. The six constructor arguments are fixed, and the
     * other fields stay null or 0 until their setters run. Each setter returns the same builder
     * for chaining. build may be called more than once, and each call makes a new notification
     * from the current values.
     */
    public static class Builder {
        private final String id;
        private final String message;
        private final String picture;
        private final String sound;
        private final String url;
        private final String productId;
        private final int systemId;
        private String rawParams;
        private String rawActionButtons;
        private String title;
        private Class<?> clazzToIntent;
        private int iconResource;
        private int notificationColor;
        private String notificationChannelName;
        private String notificationChannelId;

        public Builder(String id, String url, String message, String productId, String picture, String sound) {
            this.id = id;
            // systemId is a random int from SecureRandom, unrelated to id. It can be negative, and
            // two notifications can, rarely, share one.
            this.systemId = new SecureRandom().nextInt();

            this.url = url;
            this.message = message;
            this.productId = productId;
            this.picture = picture;
            this.sound = sound;
        }

        public EMMANotification build() {
            // The private constructor copies every builder field, so later builder calls do not
            // change a notification that is already built.
            return new EMMANotification(this);
        }

        public Builder setActivityForOpen(Class<?> clazz) {
            this.clazzToIntent = clazz;
            return this;
        }

        public Builder setIconResource(int iconId) {
            this.iconResource = iconId;
            return this;
        }

        public Builder setNotificationChannelId(String channelId) {
            this.notificationChannelId = channelId;
            return this;
        }

        public Builder setNotificationChannelName(String channelName) {
            this.notificationChannelName = channelName;
            return this;
        }

        public Builder setNotificationColor(int color) {
            this.notificationColor = color;
            return this;
        }

        public Builder setRawActionButtons(String rawActionButtons) {
            this.rawActionButtons = rawActionButtons;
            return this;
        }

        public Builder setRawParams(String rawParams) {
            this.rawParams = rawParams;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
