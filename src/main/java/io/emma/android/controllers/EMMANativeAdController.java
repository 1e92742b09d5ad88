/*
 * Turns native ad responses into EMMANativeAd objects and delivers each one either to an in-app
 * plugin registered for its template or to a listener registered under that template id. Every ad
 * must first pass a frequency check whose counter is stored through the data controller, keyed by
 * template and campaign. Listeners live in two lazily created maps keyed by template id, one for
 * single ads and one for batches, which treatNativeAdResponse reads after the add methods fill
 * them.
 */
package io.emma.android.controllers;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.emma.android.interfaces.EMMABatchNativeAdInterface;
import io.emma.android.interfaces.EMMANativeAdInterface;
import io.emma.android.model.EMMANativeAd;
import io.emma.android.model.EMMAResponse;
import io.emma.android.model.internal.EMMANativeAdFieldResponse;
import io.emma.android.model.internal.EMMANativeAdResponse;
import io.emma.android.plugins.EMMAInAppPlugin;
import io.emma.android.utils.EMMALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native Ad
 */
public class EMMANativeAdController extends EMMABaseController {

    /**
     * Both maps stay null until the first listener of their kind is added, so every reader checks
     * for null first.
     */
    private Map<String, EMMANativeAdInterface> nativeAdInterfaces;
    private Map<String, EMMABatchNativeAdInterface> batchNativeAdsInterfaces;

    EMMANativeAdController(EMMAController mainController) {
        super(mainController);
    }

    /**
     * Adding under a template id that already has a listener replaces the earlier listener.
     */
    public void addBatchNativeAdInterface(EMMABatchNativeAdInterface batchNativeAdInterface, String templateId) {
        if (batchNativeAdsInterfaces == null) {
            batchNativeAdsInterfaces = new HashMap<>();
        }
        batchNativeAdsInterfaces.put(templateId, batchNativeAdInterface);
    }

    public void addNativeAdInterface(EMMANativeAdInterface nativeAdInterface, String templateId) {
        if (nativeAdInterfaces == null) {
            nativeAdInterfaces = new HashMap<>();
        }
        nativeAdInterfaces.put(templateId, nativeAdInterface);
    }

    public void removeBatchNativeAdInterface(EMMABatchNativeAdInterface batchNativeAdInterface) {
        if (batchNativeAdsInterfaces == null) {
            return;
        }
        // Removing through values() drops only one mapping equal to the listener, so a listener
        // registered under several template ids stays under the others.
        batchNativeAdsInterfaces.values().remove(batchNativeAdInterface);
    }

    public void removeNativeAdInterface(EMMANativeAdInterface nativeAdInterface) {
        if (nativeAdInterfaces == null) {
            return;
        }
        nativeAdInterfaces.values().remove(nativeAdInterface);
    }

    /**
     * The action argument is not read, and a response carrying both a single ad and a batch is
     * handled as a single ad only.
     */
    public void treatNativeAdResponse(EMMAResponse response, String action) {
        if (response == null) {
            return;
        }

        if (response.nativeAdResponse != null) {
            treatSimpleNativeAdResponse(response.nativeAdResponse);
        } else if (response.nativeAdsResponse != null) {
            treatBatchNativeAdResponse(response.nativeAdsResponse);
        }
    }

    private void treatSimpleNativeAdResponse(@NonNull EMMANativeAdResponse nativeAdResponse) {
        EMMANativeAd nativeAd = parseNativeAdResponse(nativeAdResponse);

        if (nativeAd == null) {
            return;
        }

        // The frequency counter is advanced here, before it is known whether a plugin or a
        // listener will take the ad.
        if (!isValidFrequency(nativeAd.getCampaignID(), nativeAd.getTemplateId(), nativeAd.getTimes())){
            return;
        }

        // A plugin for the template takes precedence, and the listener for that template is then
        // not called.
        if (getMainController().getInAppPluginController().isAvailablePlugin(nativeAd.getTemplateId())) {
            processPlugin(nativeAd);
        } else {
            if (nativeAdInterfaces != null){
                if (nativeAdInterfaces.containsKey(nativeAd.getTemplateId())){
                    nativeAdInterfaces
                            .get(nativeAdResponse.getNativeAdTemplateId())
                            .onReceived(nativeAd);
                }
            }
        }
    }

    private void treatBatchNativeAdResponse(@NonNull List<EMMANativeAdResponse> nativeAdsResponse) {
        if (nativeAdsResponse.isEmpty()){
            return;
        }

        List<EMMANativeAd> nativeAds = new ArrayList<>();

        // Ads that fail to parse or exceed their frequency are dropped one by one, and the rest
        // keep their order.
        for (EMMANativeAdResponse nativeAdResponse : nativeAdsResponse) {
            EMMANativeAd nativeAd = parseNativeAdResponse(nativeAdResponse);

            if (nativeAd == null) {
                continue;
            }

            if (!isValidFrequency(nativeAd.getCampaignID(), nativeAd.getTemplateId(), nativeAd.getTimes())){
                continue;
            }

            nativeAds.add(nativeAd);
        }

        if (!nativeAds.isEmpty()) {
            // Only the first surviving ad's template id is used: with a plugin, only that first ad
            // is shown; otherwise the whole list, including ads of other templates, goes to the
            // batch listener of that template.
            String templateId = nativeAds.get(0).getTemplateId();

            if (getMainController().getInAppPluginController().isAvailablePlugin(templateId)) {
                processPlugin(nativeAds.get(0));
            } else {
                if (!nativeAds.isEmpty()) {
                    if (batchNativeAdsInterfaces != null) {
                        if (batchNativeAdsInterfaces.containsKey(templateId)) {
                            batchNativeAdsInterfaces.get(templateId).onBatchReceived(nativeAds);
                        }
                    }
                }
            }
        }
    }

    @Nullable
    private EMMANativeAd parseNativeAdResponse(@NonNull EMMANativeAdResponse nativeAdResponse) {
        EMMANativeAd nativeAd = new EMMANativeAd();

        nativeAd.setTemplateId(nativeAdResponse.getNativeAdTemplateId());
        // A campaign id that is null or not an integer, such as "abc", becomes 0, so all such ads
        // share one frequency key per template.
        try {
            nativeAd.setCampaignID(Integer.parseInt(nativeAdResponse.getCampaignId()));
        } catch (Exception ex) {
            nativeAd.setCampaignID(0);
        }

        nativeAd.setTimes(nativeAdResponse.getTimes());
        nativeAd.setCanClose(nativeAdResponse.getCanClose());
        nativeAd.setShowOn(nativeAdResponse.getShowOn());
        nativeAd.setTag(nativeAdResponse.getTag());

        // A null or empty CTA leaves the campaign URL unset.
        if (!TextUtils.isEmpty(nativeAdResponse.getCta())) {
            nativeAd.setCampaignUrl(nativeAdResponse.getCta());
        }

        // An ad without fields is discarded by returning null, which both callers skip.
        if (nativeAdResponse.getFields() != null) {
            nativeAd.setFields(EMMANativeAdFieldResponse.parseFields(nativeAdResponse.getFields()));
        } else {
            return null;
        }

        return nativeAd;
    }

    private void processPlugin(@NonNull EMMANativeAd nativeAd) {
        EMMAInAppPlugin inAppPlugin = getMainController()
                .getInAppPluginController()
                .getInAppPlugin(nativeAd.getTemplateId());
        // Any exception thrown while showing is logged and swallowed, so it never reaches the
        // response handling above.
        try {
            inAppPlugin.show(getMainController().getCurrentActivity(), nativeAd);
        } catch (Exception ex) {
            EMMALog.e(ex);
        }
    }

    private boolean isValidFrequency(Integer campaignId, String templateId, int times) {
        // Zero means no limit and leaves the stored counter untouched.
        if (times == 0){
            return true;
        }

        String key = "EMMA_native_ad_" + templateId + "_" + campaignId;
        // The stored count starts at 1 for an unseen key and is the number of the next showing;
        // with times = 2 the first call reads 1, stores 2 and allows, the second reads 2, stores 3
        // and allows, and the third reads 3 and is rejected without storing.
        int count = getMainController().getDataController().getIntValueFromKey(key, 1);

        if (count <= times){
            getMainController().getDataController().applyIntValueToKey(key, count + 1);
            return true;
        }

        return false;
    }

}
