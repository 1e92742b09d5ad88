/*
 * Firebase messaging service that hands each incoming data payload and each new token to
 * EMMAPushNotificationsManager.
 */
package io.emma.android.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.emma.android.enums.EMMAPushType;

/**
 * Receives Firebase's messages and tokens for the SDK.
 */
public class EMMAFcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data map is passed on; the message's notification part is not read.
        EMMAPushNotificationsManager.handleNotification(this, message.getData());
    }

    @Override
    public void onNewToken(String token) {
        // Tagged FCM, so the server gets token_type 1.
        EMMAPushNotificationsManager.refreshToken(this, token, EMMAPushType.FCM);
    }
}
