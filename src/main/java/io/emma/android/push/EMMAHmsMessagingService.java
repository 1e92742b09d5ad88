/*
 * Huawei messaging service that hands each incoming data payload and each new token to
 * EMMAPushNotificationsManager.
 */
package io.emma.android.push;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import io.emma.android.enums.EMMAPushType;

/**
 * Receives Huawei's messages and tokens for the SDK.
 */
public class EMMAHmsMessagingService extends HmsMessageService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data map is passed on.
        EMMAPushNotificationsManager.handleNotification(this, message.getDataOfMap());
    }

    @Override
    public void onNewToken(String token) {
        // Tagged HMS, so the server gets token_type 2.
        EMMAPushNotificationsManager.refreshToken(this, token, EMMAPushType.HMS);
    }
}
