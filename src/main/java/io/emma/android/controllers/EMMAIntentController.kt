/*
 * Builds PendingIntents that open EMMAInternalPushActivity with the notification marshalled into
 * the extras, either for the notification itself or for one of its action buttons. Both paths end
 * in getNotificationBaseIntent, whose random request code keeps separate notifications from
 * matching one PendingIntent that FLAG_UPDATE_CURRENT would then overwrite.
 */
package io.emma.android.controllers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import io.emma.android.activities.EMMAInternalPushActivity
import io.emma.android.model.EMMAPushActionButton
import io.emma.android.model.internal.EMMANotification
import io.emma.android.utils.EMMAParcelableUtils
import java.security.SecureRandom

class EMMAIntentController {

    companion object {

        @JvmStatic
        fun getNotificationActionIntent(
            ctx: Context,
            notificationData: EMMANotification,
            i: Int,
            actionButton: EMMAPushActionButton
        ): PendingIntent {
            val intent = getNotificationIntentToExecute(ctx, notificationData)
            // The button index becomes the intent action, so intents that differ only in extras
            // still differ under Intent.filterEquals.
            intent.action = i.toString()
            intent.putExtra("EMMAPushActionId", actionButton.id)
            return getNotificationBaseIntent(ctx, notificationData, intent)
        }

        @JvmStatic
        fun getNotificationBaseIntent(
            ctx: Context,
            notificationData: EMMANotification,
            intent: Intent?
        ): PendingIntent {
            // A null intent means a tap on the notification body, so the intent is built here from
            // the notification.
            val intentToAssign = intent ?: getNotificationIntentToExecute(ctx, notificationData)
            return PendingIntent.getActivity(
                ctx,
                SecureRandom().nextInt(),
                intentToAssign,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun getNotificationIntentToExecute(ctx: Context, notification: EMMANotification): Intent {
            val intent = Intent(ctx.applicationContext, EMMAInternalPushActivity::class.java)
            intent.putExtra("EMMANotification", EMMAParcelableUtils.marshall(notification))
            // NO_HISTORY keeps the activity off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}
