package io.emma.android.controllers;

import io.emma.android.messaging.EMMAStripView;
import io.emma.android.model.EMMAStripCampaign;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

/**
 * EMMA strip campaign manager that treats and parses the strip content.
 */
public class EMMAStripController extends EMMABaseController {

    private EMMAStripView stripView;

    EMMAStripController(EMMAController controller) {
        super(controller);
    }

    /**
     * Provide the showStrip method that closes an existing strip and sets the stripView to null. If the current activity can not show the component nothing else is done, otherwise a new strip is created and shown.
     *
     * @param campaign is the campaign strip to show
     */
    public void showStrip(EMMAStripCampaign campaign) {
        // Only one strip is kept: the previous one is closed even when the new one cannot be
        // shown.
        if (stripView != null) {
            stripView.closeStrip();
            stripView = null;
        }

        if (!EMMAUtils.isValidActivityAtRuntime(getMainController().getCurrentActivity())) {
            EMMALog.d("The strip will not be shown in a null context or in activity finished or destroyed");
            return;
        }

        // The view is bound to the activity that is current at this moment.
        stripView = new EMMAStripView(getMainController(), getMainController().getCurrentActivity(), campaign);
        stripView.show();
    }

    /**
     * Recalls the {@link EMMAController#showCampaign} to show the campaign
     *
     * @param obj the campaign to show
     */
    public void treatStripResponse(EMMAStripCampaign obj) {
        getMainController().showCampaign(obj);
    }

}
