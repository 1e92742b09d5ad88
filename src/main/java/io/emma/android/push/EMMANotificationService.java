/*
 * Turns a parsed push payload into a system notification. A caller sets the data with
 * withNotification and then calls show. When the payload has a picture, show downloads it on a
 * background task and builds the notification once the download ends. Otherwise it builds the
 * notification right away. The build step is chosen by OS level, and on Android 8 and above it
 * also registers a notification channel. Action buttons, colour, sound, vibration and flags are
 * added before the notification is posted under the payload's tag and id.
 */
package io.emma.android.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import io.emma.android.controllers.EMMAIntentController;
import io.emma.android.model.EMMAPushActionButton;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Each instance handles one notification at a time, held in notificationData and read by every
 * build method.
 */
class EMMANotificationService {

    /**
     * Null until withNotification is called, and show does nothing while it is null.
     */
    private EMMANotification notificationData;
    private Context context;

    EMMANotificationService(Context context) {
        this.context = context;
    }

    /**
     * Runs on the built Notification just before it is posted, editing its defaults and flags
     * directly.
     */
    private void addDefaultsAndFlags(Notification notification) {

        // If the payload's sound name resolves to a resource, that tone is played at once through
        // RingtoneManager and the default sound is left off. If it does not resolve, the system
        // default sound is used.
        Uri sound = EMMAUtils.getResourceSound(context, notificationData.getSound());
        if (sound == null) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            try {
                RingtoneManager.getRingtone(context, sound).play();
            } catch (Exception e) {
                EMMALog.d("Ring Tone Manager error");
            }
        }

        // Auto-cancel dismisses the notification when the user taps it. Vibration is added in
        // every case, whatever the sound.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void addNotificationActions(Notification.Builder builder) {
        // Throwable is caught so that a bad button cannot stop the notification from being shown.
        // Buttons added before the failure stay on the builder.
        try {
            List<EMMAPushActionButton> buttons = notificationData.getActionButtons();
            for (int i = 0; i < buttons.size(); i++) {
                EMMAPushActionButton button = buttons.get(i);
                // The button index i is passed so each button gets its own PendingIntent. For
                // example, the second button is index 1.
                PendingIntent intent = EMMAIntentController.getNotificationActionIntent(context.getApplicationContext(), notificationData, i, button);
                // Icon resource 0 gives the action no icon, only its text.
                Notification.Action action = new Notification.Action(0, button.getText(), intent);
                builder.addAction(action);
            }
        } catch (Throwable e) {
            EMMALog.e(e);
        }

    }

    /**
     * Shared end of both paths from show. notificationPicture is null when there is no picture or
     * the download failed.
     */
    private void createNotification(Bitmap notificationPicture) {
        // The tap intent is built from the application context, so it does not hold on to a
        // shorter-lived context.
        PendingIntent intent = EMMAIntentController.getNotificationBaseIntent(context.getApplicationContext(), notificationData, null);
        Notification notification = makeNotification(intent, notificationPicture);
        showNotification(notification);
    }

    /**
     * Takes the picture's URL and returns the decoded image. An IOException is passed to the
     * caller, and decodeStream returns null if the bytes are not an image. The connection is
     * closed in every case.
     */
    private static Bitmap getBitmapFromURL(String message) throws IOException {
        URL url = new URL(message);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        try (InputStream input = connection.getInputStream()) {
            return BitmapFactory.decodeStream(input);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Android 8 (API 26) and above needs a channel, so it gets its own builder. All older versions
     * use the API 24 builder.
     */
    private Notification makeNotification(PendingIntent intent, Bitmap notificationPicture) {
        // A colour of -1 means no colour, and the builders skip setColor for it.
        int notificationColor = notificationData.getNotificationColor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return makeNotification26OrHigher(intent, notificationPicture, notificationColor);
        } else {
            return makeNotification24OrHigher(intent, notificationPicture, notificationColor);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification makeNotification16OrHigher(PendingIntent intent, Bitmap notificationPicture) {

        String applicationTitle = notificationData.getTitle() != null ? notificationData.getTitle() : EMMAUtils.getApplicationLabel(context);

        Notification.Builder builder = new Notification.Builder(context)
                .setTicker(notificationData.getMessage())
                .setContentTitle(applicationTitle)
                .setContentText(notificationData.getMessage())
                .setSmallIcon(notificationData.getIconResource())
                .setContentIntent(intent);

        if (notificationPicture == null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(notificationData.getMessage()));
        } else {
            builder.setStyle(new Notification.BigPictureStyle()
                    .setBigContentTitle(applicationTitle)
                    .setSummaryText(notificationData.getMessage())
                    .bigLargeIcon(notificationPicture)
                    .bigPicture(notificationPicture));
        }
        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification makeNotification21OrHigher(PendingIntent intent, Bitmap notificationPicture, int notificationColor) {

        String applicationTitle = notificationData.getTitle() != null ? notificationData.getTitle() : EMMAUtils.getApplicationLabel(context);

        Notification.Builder builder = new Notification.Builder(context)
                .setStyle(new Notification.BigTextStyle().bigText(notificationData.getMessage()))
                .setTicker(notificationData.getMessage())
                .setContentTitle(applicationTitle)
                .setContentText(notificationData.getMessage())
                .setSmallIcon(notificationData.getIconResource())
                .setContentIntent(intent);

        if (notificationPicture == null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(notificationData.getMessage()));
        } else {
            builder.setStyle(new Notification.BigPictureStyle()
                    .setBigContentTitle(applicationTitle)
                    .setSummaryText(notificationData.getMessage())
                    .bigLargeIcon(notificationPicture)
                    .bigPicture(notificationPicture));
        }

        if (notificationColor != -1) {
            builder.setColor(notificationColor);
        }

        addNotificationActions(builder);

        return builder.build();

    }

    @TargetApi(Build.VERSION_CODES.N)
    private Notification makeNotification24OrHigher(PendingIntent intent, Bitmap notificationPicture, int notificationColor) {

        // The BigTextStyle set here is replaced by the style chosen below, whether or not there is
        // a picture.
        Notification.Builder builder = new Notification.Builder(context)
                .setStyle(new Notification.BigTextStyle().bigText(notificationData.getMessage()))
                .setTicker(notificationData.getMessage())
                .setContentText(notificationData.getMessage())
                .setSmallIcon(notificationData.getIconResource())
                .setContentIntent(intent);

        // The content title is set only when the payload has one.
        if (notificationData.getTitle() != null) {
            builder.setContentTitle(notificationData.getTitle());
        }

        if (notificationPicture == null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(notificationData.getMessage()));
        } else {
            // The picture is both the collapsed large icon and the expanded big picture. The
            // message is shown as the summary under it.
            builder
                    .setLargeIcon(notificationPicture);
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle()
                    .setSummaryText(notificationData.getMessage())
                    .bigLargeIcon(notificationPicture)
                    .bigPicture(notificationPicture);
            if (notificationData.getTitle() != null) {
                bigPictureStyle.setBigContentTitle(notificationData.getTitle());
            }
            builder.setStyle(bigPictureStyle);
        }

        if (notificationColor != -1) {
            builder.setColor(notificationColor);
        }

        addNotificationActions(builder);
        return builder.build();

    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification makeNotification26OrHigher(PendingIntent intent, Bitmap notificationPicture, int notificationColor) {

        // Builds the same content as the API 24 builder, then adds the channel.
        Notification.Builder builder = new Notification.Builder(context)
                .setStyle(new Notification.BigTextStyle().bigText(notificationData.getMessage()))
                .setTicker(notificationData.getMessage())
                .setContentText(notificationData.getMessage())
                .setSmallIcon(notificationData.getIconResource())
                .setContentIntent(intent);

        if (notificationData.getTitle() != null) {
            builder.setContentTitle(notificationData.getTitle());
        }

        if (notificationPicture == null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(notificationData.getMessage()));
        } else {
            builder.setLargeIcon(notificationPicture);
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle()
                    .setSummaryText(notificationData.getMessage())
                    .bigLargeIcon(notificationPicture)
                    .bigPicture(notificationPicture);
            if (notificationData.getTitle() != null) {
                bigPictureStyle.setBigContentTitle(notificationData.getTitle());
            }
            builder.setStyle(bigPictureStyle);
        }

        if (notificationColor != -1) {
            builder.setColor(notificationColor);
        }

        // The old channel, keyed by the app label, is deleted before the current channel is
        // opened, so the app does not list two channels.
        removeOldNotificationChannel();
        String notificationChannelId = openNotificationChannel();
        // A null id means no NotificationManager was available, and the builder is left without a
        // channel.
        if (notificationChannelId != null) {
            builder.setChannelId(notificationChannelId);
        }

        addNotificationActions(builder);
        return builder.build();

    }

    @TargetApi(Build.VERSION_CODES.O)
    private String openNotificationChannel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            String channelId = notificationData.getNotificationChannelId();
            String channelName = notificationData.getNotificationChannelName();
            if (channelId != null) {
                NotificationChannel channel = manager.getNotificationChannel(channelId);
                if (channel != null) {
                    if (channelName != null) {
                        channel.setName(channelName);
                    }
                    // Calling createNotificationChannel on a channel that already exists updates
                    // its name.
                    manager.createNotificationChannel(channel);
                    return channelId;
                }
            } else {
                channelId = "emma_ch";
            }
            if (channelName == null) {
                channelName = EMMAUtils.getApplicationLabel(context);
            }
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            return channelId;
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String removeOldNotificationChannel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String defaultId = "emma_channel_" + EMMAUtils.getApplicationLabel(context);
        if (manager != null) {
            manager.deleteNotificationChannel(defaultId);
        }
        return defaultId;
    }

    private void showNotification(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Defaults and flags are applied even when there is no manager, so they are set before the
        // notify call.
        addDefaultsAndFlags(notification);
        if (notificationManager != null) {
            // Posting with the same tag and id as an earlier notification replaces it.
            notificationManager.notify(notificationData.getSystemTag(), notificationData.getSystemId(), notification);
        }
    }

    /**
     * Dispatch on picture and icon. With a picture and a positive icon, the picture is downloaded
     * first. With no icon (0 or less), an error is logged and nothing is shown, because a
     * notification needs a small icon. With no picture and a valid icon, the notification is built
     * at once.
     */
    public void show() {
        if (notificationData != null) {
            if (notificationData.getPicture() != null || notificationData.getIconResource() <= 0) {
                if (notificationData.getIconResource() > 0) {
                    new Fetcher(this).execute(notificationData.getPicture());
                } else {
                    EMMALog.e("Error: Notification icon hasn't been added");
                }
            } else {
                createNotification(null);
            }
        }
    }

    /**
     * Returns this so it can be chained, as in withNotification(data).show().
     */
    EMMANotificationService withNotification(EMMANotification notification) {
        this.notificationData = notification;
        return this;
    }

    /**
     * AsyncTask that downloads the picture off the main thread and builds the notification in
     * onPostExecute, which runs on the main thread.
     */
    private static class Fetcher extends AsyncTask<String, Void, Bitmap> {

        private EMMANotificationService notificationService;

        Fetcher(EMMANotificationService notificationService) {
            this.notificationService = notificationService;
        }

        @Override
        protected Bitmap doInBackground(String... lists) {
            try {
                // Only the first argument is used, which is the picture URL passed by show.
                return getBitmapFromURL(lists[0]);
            } catch (IOException e) {
                // A failed download gives null, so the notification is still shown, as plain text.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap message) {
            if (notificationService != null) {
                notificationService.createNotification(message);
            }

        }
    }

}
