/*
 * Entry point for incoming push payloads and token refreshes. handleNotification passes the
 * payload map to prepareNotification, which drops messages without the "eMMa" key and treats
 * keep-alive pushes as an event only. Other messages become an EMMANotification, filled from the
 * payload and the stored push options, and EMMANotificationService shows it. Token refreshes go to
 * the push controller, and any error is logged rather than thrown.
 */
package io.emma.android.push;

import android.content.Context;

import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMADataController;
import io.emma.android.enums.EMMAPushType;
import io.emma.android.model.EMMAPushOptions;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.utils.EMMALog;

import java.util.Map;

/**
 * Processes push notifications. Creates, displays and controls notifications
 * on the device.
 */
public class EMMAPushNotificationsManager {

    /**
     * Processes an incoming push notification and shows it when it carries the eMMa tag.
     *
     * @param extras  The push notification data payload.
     */
    public static void handleNotification(Context context, Map<String, String> extras) {
        EMMANotification notification = prepareNotification(context, extras);
        // A null result covers every case where nothing is shown: the key is missing, it is a
        // keep-alive push, there is no id, or no push options are stored.
        if (notification != null) {
            new EMMANotificationService(context).withNotification(notification).show();
        }
    }

    private static EMMANotification prepareNotification(Context context, Map<String, String> extras) {
        EMMANotification notification = null;
        EMMADataController dataController = new EMMADataController(context);
        // Only whether the "eMMa" key is present is checked. Its value is not read.
        String eMMa = extras.get("eMMa");
        String keepAlive = extras.get("keep-alive");
        if (eMMa == null) {
            EMMALog.d("Push message Received and discarded, it not contains eMMa filter tag");
        } else if (keepAlive != null) {
            // A keep-alive push records the "emma_im_alive" event and resets the operation queue.
            // It never produces a notification.
            EMMAController client = new EMMAController(context);
            client.getEventController().trackEvent("emma_im_alive", null, false);
            client.getOperationQueue().reset();
        } else {
            String message = extras.get("message");
            String productID = extras.get("productId");
            String inappID = extras.get("id");
            String link = extras.get("url");
            String richPicture = extras.get("richPicture");
            String sound = extras.get("sound");
            String sQuery = extras.get("params");
            String sButtons = extras.get("buttons");
            String title = extras.get("title");

            // Missing keys print as "null" in this log line. The title, params and buttons are
            // left out of it.
            String log = "M:" + message + " PID:" + productID + " ID:" + inappID + " URL:" + link + " PICTURE:" + richPicture + " SOUND:" + sound;

            EMMALog.d("EMMA push notification received (" + log + ")");

            EMMAPushOptions options = dataController.getPushOptions();
            // Both an id and stored push options are required, because the options supply the
            // icon, colour, activity to open and channel. Without the options, a valid push is
            // dropped silently.
            if (inappID != null && options != null) {
                EMMANotification.Builder builder = new EMMANotification.Builder(inappID, link, message, productID, richPicture, sound);
                builder.setIconResource(options.getNotificationIcon());
                builder.setNotificationColor(options.getNotificationColor());
                builder.setActivityForOpen(options.getActivityToOpen());
                builder.setNotificationChannelId(options.getNotificationChannelId());
                builder.setNotificationChannelName(options.getNotificationChannelName());
                builder.setTitle(title);
                // Params and buttons are passed to the builder as raw strings, and the builder
                // handles parsing them.
                builder.setRawParams(sQuery);
                builder.setRawActionButtons(sButtons);
                notification = builder.build();
            }
        }

        return notification;
    }

    /**
     * @deprecated Use {@link #refreshToken(Context, String, EMMAPushType)} instead.
     */
    @Deprecated
    public static void refreshToken(Context context, String token) {
        // Defaults the push type to FCM.
        refreshToken(context, token, EMMAPushType.FCM);
    }

    /**
     * Forwards a new push token for the application to the EMMA server.
     *
     * @param token - the new push token
     * @param type - push notification type
     */
    public static void refreshToken(Context context, String token, EMMAPushType type) {
        try {
            EMMAController client = new EMMAController(context);
            client.getPushController().sendTokenToServer(token, type);
        } catch (Throwable t) {
            EMMALog.e(t);
        }
    }
}
