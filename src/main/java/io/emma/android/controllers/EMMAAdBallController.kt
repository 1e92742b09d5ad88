/*
 * Manages the single on-screen ad ball. treatAdBallResponse checks that the campaign's content URL
 * and image URL are both on the security whitelist and that its times check passes, then hands it
 * to the main controller's showCampaign. show replaces any current view, but only on an activity
 * that is valid at runtime.
 */
package io.emma.android.controllers

import io.emma.android.messaging.EMMAAdBallView
import io.emma.android.model.EMMAAdBallCampaign
import io.emma.android.utils.EMMALog
import io.emma.android.utils.EMMAUtils

class EMMAAdBallController(controller: EMMAController) : EMMABaseController(controller) {

    /**
     * Holds at most one view, because closeAdBall and show both reset it, so a new show never
     * leaves an older ad ball open.
     */
    private var adBall: EMMAAdBallView? = null

    fun closeAdBall() {
        adBall?.close()
        adBall = null
    }

    fun show(adBallCampaign: EMMAAdBallCampaign) {
        // Hide existing adball
        closeAdBall()

        // Only show on a valid activity
        val act = mainController.currentActivity
        if (!EMMAUtils.isValidActivityAtRuntime(act)) {
            EMMALog.d("The adball will not be shown in a null context or in activity finished or destroyed")
            return
        }

        // Assigned only after the activity check passes; on an invalid activity the field stays
        // null from the closeAdBall call above.
        adBall = EMMAAdBallView(mainController, adBallCampaign).apply {
            show()
        }
    }

    fun treatAdBallResponse(adBallCampaign: EMMAAdBallCampaign) {
        // Check content URL is whitelisted
        if (!EMMASecurityController.getInstance().urlInWhitelist(adBallCampaign.campaignUrl)) {
            EMMALog.d("URL of adBall is not whitelisted: ".plus(adBallCampaign.campaignUrl))
            return
        }

        // Check adball image URL is whitelisted
        if (!EMMASecurityController.getInstance().urlInWhitelist(adBallCampaign.imageURL)) {
            EMMALog.d("URL of adBall image is not whitelisted: ".plus(adBallCampaign.imageURL))
            return
        }

        // Check adball times
        val checkTimes = adBallCampaign.checkTimes(mainController.applicationContext, true)
        // A campaign whose times check fails is dropped without any log.
        if (checkTimes) {
            // Show adball
            mainController.showCampaign(adBallCampaign)
        }
    }

    companion object {
        const val SCREEN_LOCATION_LEFT = 0
        const val SCREEN_LOCATION_CENTER = 1
        const val SCREEN_LOCATION_RIGHT = 1

        const val SCREEN_LOCATION_TOP = 0
        const val SCREEN_LOCATION_BOTTOM = 2
    }
}
