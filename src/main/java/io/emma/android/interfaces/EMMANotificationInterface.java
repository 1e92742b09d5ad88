package io.emma.android.interfaces;

import io.emma.android.model.EMMAPushCampaign;

/**
 * Implemented by an Activity that wants to know which push opened the app.
 */
public interface EMMANotificationInterface {
    /**
     * Changing this signature breaks every Activity that implements it.
     */
    void onPushOpen(EMMAPushCampaign campaign);
}
