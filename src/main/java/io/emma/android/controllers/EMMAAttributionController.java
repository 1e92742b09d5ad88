/*
 * Records attribution clicks from deep links and keeps retargeting campaigns whose attribution
 * window is still open, so they can be attached to outgoing events. trackAttributionIfNeeded reads
 * the URI query parameters and tests for retargeting first, then basic. Both paths strip the
 * reserved keys and send an "emma_auto_event" click, but only retargeting campaigns are stored.
 * Stored campaigns sit in a static map keyed by hash source that all instances share; it is loaded
 * once from the data controller, and its writes and the storage writes happen under one static
 * lock. When events are built, still-valid campaigns are put under "e_attribution_ecid", and
 * expired ones are deleted from memory and storage.
 */
package io.emma.android.controllers;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import io.emma.android.EMMA;
import io.emma.android.model.AttributionCampaign;
import io.emma.android.model.EMMAEventRequest;
import io.emma.android.model.internal.EMMATransmitObject;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;
import io.emma.android.utils.EMMAUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class EMMAAttributionController extends EMMABaseController {

    /**
     * Guards the one-time load of the static map and keeps each in-memory change paired with its
     * storage write.
     */
    private static final Object syncObject = new Object();

    /**
     * Static, so every controller instance reads and writes the same campaigns, keyed by hash
     * source.
     */
    private static ConcurrentHashMap<String, AttributionCampaign> attributionCampaigns;

    private EMMADataController dataController;

    /**
     * Matched as substrings of the host, so a host such as "app.powlink.io" also matches.
     */
    private final String[] defaultPowlinkDomains = {"powlink.io", "powlink-beta.emma.io", "powlink-pre.emma.io", "pow.link"};

    /**
     * entw holds the basic campaign id, ecid the retargeting id, aw the window in hours, and rt
     * the retargeting flag; none of them is kept in the stored params.
     */
    private final String[] reservedUrlParams = {"ecid", "aw", "rt", "entw"};

    public EMMAAttributionController(EMMAController mainController) {
        super(mainController);

        dataController = mainController.getDataController();

        // Only the first instance loads from storage; later instances reuse the map that is
        // already loaded.
        synchronized (syncObject) {
            if (attributionCampaigns == null)
                attributionCampaigns = new ConcurrentHashMap<>(dataController.getAttributionCampaigns());
        }
    }

    private void addNewCampaign(AttributionCampaign campaign) {
        // The creation date is the start of the attribution window checked in
        // currentHasValidWindow.
        campaign.setCreated(EMMAUtils.getDefaultDate());

        synchronized (syncObject) {
            try {

                if (attributionCampaigns != null)
                    attributionCampaigns.put(campaign.getHashSource(), campaign);

                dataController.saveAttributionCampaigns(campaign);
            } catch (Exception e) {
                EMMALog.e("Error saving new attribution campaign");
            }
        }
    }

    private void createOrUpdateCampaign(AttributionCampaign campaign) {
        // If a campaign with this hash source already exists, it is replaced but keeps its
        // original creation date.
        AttributionCampaign currentCampaign = attributionCampaigns.get(campaign.getHashSource());
        if (currentCampaign != null) {
            updateCampaign(campaign, currentCampaign);
        } else {
            addNewCampaign(campaign);
        }
    }

    public void addAttributionCampaignIfNeeded(Map<String, Object> attributtes) {

        // Also deletes expired campaigns from the map and from storage as a side effect.
        JSONArray attrCampaignJsonArray = getValidAttrCampaignsLegacy();

        if (attrCampaignJsonArray.length() > 0) {
            Map<String, Object> stringObjectHashMap = new HashMap<>();
            EMMAKeysController emmaKeysController = EMMAKeysController.getInstance();
            EMMAKeysController.ServerKey serverKey = EMMAKeysController.ServerKey.EVENT_ATTRIBUTES;

            // The value under the event-attributes key is cast to HashMap, then copied, so the
            // nested attributes already present are kept next to the campaign list.
            if (attributtes.containsKey(emmaKeysController.getKey(serverKey)))
                stringObjectHashMap.putAll((HashMap) attributtes.get(emmaKeysController.getKey(serverKey)));

            stringObjectHashMap.put("e_attribution_ecid", attrCampaignJsonArray);
            // Replaces the nested attributes entry in the caller's map with the copy that includes
            // the campaigns.
            attributtes.put(emmaKeysController.getKey(serverKey), stringObjectHashMap);
        }
    }

    public void addAttributionCampaignIfNeeded(EMMATransmitObject emmaTransmitObject) {
        // Same merge as the map overload, but it builds a Gson JsonArray and writes into the
        // transmit object's attributes.
        JsonArray attrCampaignJsonArray = getValidAttrCampaigns();

        if (attrCampaignJsonArray.size() > 0) {
            Map<String, Object> stringObjectHashMap = new HashMap<>();
            // With no existing attributes, the result holds only the campaign list.
            if (emmaTransmitObject.getAttributtes() != null)
                stringObjectHashMap.putAll(emmaTransmitObject.getAttributtes());

            stringObjectHashMap.put("e_attribution_ecid", attrCampaignJsonArray);
            emmaTransmitObject.setAttributes(stringObjectHashMap);
        }
    }

    private AttributionCampaign createBasicCampaign(Map<String, String> urlParams) {
        AttributionCampaign campaign = new AttributionCampaign();
        // The id is read before removeReservedUrlParams runs, because that call deletes "entw"
        // from the same map.
        campaign.setHashSource(urlParams.get("entw"));

        // Mutates the caller's map in place, so the caller also loses the reserved keys.
        removeReservedUrlParams(urlParams);
        campaign.setParams(urlParams);

        return campaign;
    }

    private AttributionCampaign createRetargetingCampaign(Map<String, String> urlParams) {
        AttributionCampaign campaign = new AttributionCampaign();
        campaign.setHashSource(urlParams.get("ecid"));
        // A non-numeric value such as "abc" throws NumberFormatException, which
        // treatReTargetingAttr catches before anything is sent or stored.
        campaign.setAttributionWindow(Integer.parseInt(urlParams.get("aw")));

        removeReservedUrlParams(urlParams);
        campaign.setParams(urlParams);

        return campaign;
    }

    private void updateCampaign(AttributionCampaign newCampaign, AttributionCampaign currentCampaign) {

        // Keeping the first creation date means a repeat click does not extend the window: with a
        // first click at 10:00, aw=24 and a repeat at 20:00, it still expires at 10:00 the next
        // day.
        newCampaign.setCreated(currentCampaign.getCreated());
        newCampaign.setUpdated(EMMAUtils.getDefaultDate());

        synchronized (syncObject) {
            try {
                if (attributionCampaigns != null)
                    attributionCampaigns.put(newCampaign.getHashSource(), newCampaign);
                dataController.saveAttributionCampaigns(newCampaign);
            } catch (Exception e) {
                EMMALog.e("Error saving existent attribution campaign");
            }
        }
    }

    private void sendEngagementClick(AttributionCampaign campaign) {
        Map<String, Object> clickMap = new HashMap<>();
        clickMap.put("e_attribution_type", "e_click_engagement");
        clickMap.put("e_ecid", campaign.getHashSource());
        clickMap.put("e_attrw", campaign.getAttributionWindow());

        Map<String, String> params = campaign.getParams();
        if (params == null)
            params = new HashMap<>();
        // Params are sent as one JSON string, and an empty or null map becomes "{}".
        clickMap.put("e_params", new Gson().toJson(params));
        EMMAEventRequest event = new EMMAEventRequest("emma_auto_event");
        event.setAttributes(clickMap);
        // Goes through the public EMMA singleton, so the click follows the normal event path,
        // which can itself attach stored campaigns.
        EMMA.getInstance().trackEvent(event);
    }

    private void sendBasicClick(AttributionCampaign campaign) {
        Map<String, Object> clickMap = new HashMap<>();
        clickMap.put("e_attribution_type", "e_click_basic");
        clickMap.put("e_ecid", campaign.getHashSource());

        Map<String, String> params = campaign.getParams();
        if (params == null)
            params = new HashMap<>();
        clickMap.put("e_params", new Gson().toJson(params));

        EMMAEventRequest event = new EMMAEventRequest("emma_auto_event");
        event.setAttributes(clickMap);
        EMMA.getInstance().trackEvent(event);
    }

    public void treatBasicAttr(Map<String, String> urlParams) {
        // Basic campaigns are only reported and never stored, so they are never attached to later
        // events.
        AttributionCampaign campaign = createBasicCampaign(urlParams);
        sendBasicClick(campaign);
    }

    public void trackAttributionIfNeeded(Uri deepLink) {
        Map<String, String> urlParams = EMMAUrlUtils.getUrlParams(deepLink);

        // A link with no query parameters is ignored.
        if (urlParams.size() > 0) {
            // Retargeting is tested first, so a link that carries both entw and valid ecid, aw and
            // rt=true is handled only as retargeting.
            if (isReTargetingUrl(deepLink, urlParams))
                treatReTargetingAttr(urlParams);
            else if (isBasicUrl(deepLink, urlParams))
                treatBasicAttr(urlParams);
        }
    }

    public void treatReTargetingAttr(Map<String, String> urlParams) {
        try {

            AttributionCampaign campaign = createRetargetingCampaign(urlParams);
            sendEngagementClick(campaign);
            // The click is sent before the campaign is stored, and both happen only after the
            // window parsed without error.
            createOrUpdateCampaign(campaign);

        } catch (NumberFormatException e) {
            EMMALog.e("Invalid attribution window");
        }
    }

    public boolean isReTargetingUrl(Uri deepLink, Map<String, String> urlParams) {
        if (isReTargeting(urlParams)) {
            String urlDeepLink = deepLink.toString();
            // Deep links that are not web addresses, such as custom-scheme links, skip the host
            // check; web links must be on a powlink domain.
            if (!EMMAUrlUtils.isWebAddress(urlDeepLink))
                return true;

            return isValidPowlink(deepLink);
        }
        return false;
    }

    public boolean isBasicUrl(Uri deepLink, Map<String, String> urlParams) {

        String urlDeepLink = deepLink.toString();

        //to  ensure this is an emma url before send the click to the backend
        if (EMMAUrlUtils.isWebAddress(urlDeepLink)) {
            if (!isValidPowlink(deepLink))
                return false;
        }

        // Even a link on a valid powlink domain is not a basic click unless it carries "entw".
        if (!urlParams.containsKey("entw"))
            return false;

        return true;
    }

    private boolean isReTargeting(Map<String, String> urlParams) {
        // rt must equal "true" exactly, so "TRUE" or "1" does not count as retargeting.
        return (urlParams.size() > 0
                && urlParams.containsKey("ecid")
                && urlParams.containsKey("aw")
                && urlParams.containsKey("rt")
                && urlParams.get("rt").equals("true"));
    }

    private boolean currentHasValidWindow(AttributionCampaign currentAttrCampaign) {
        if (currentAttrCampaign != null) {
            // The window ends the given number of hours after creation; for example, created at
            // 09:00 with a window of 48 hours, it is valid until 09:00 two days later, and the end
            // moment itself counts as expired.
            Date endPeriod = EMMAUtils.addHoursToDate(currentAttrCampaign.getCreated(), currentAttrCampaign.getAttributionWindow());
            return EMMAUtils.getDefaultDate().before(endPeriod);
        }
        return false;
    }

    public boolean isValidPowlink(Uri deepLink) {
        String host = deepLink.getHost();

        for (String defaultPowlinkDomain : defaultPowlinkDomains) {
            if (host.contains(defaultPowlinkDomain))
                return true;
        }

        // The configured domains are checked after the built-in ones, using the same substring
        // rule.
        EMMAConfig emmaConfig = EMMAConfig.getInstance(getMainController().getApplicationContext());
        String[] powlinkDomains = emmaConfig.getPowlinkDomains();

        if (powlinkDomains != null && powlinkDomains.length > 0) {
            for (String domain : powlinkDomains) {
                if (host.contains(domain))
                    return true;
            }
        }

        return false;
    }

    private JsonArray getValidAttrCampaigns() {
        // The lock covers the whole scan, so expired entries are removed without an add or update
        // running at the same time; it.remove() deletes from the shared map itself.
        synchronized (syncObject) {
            JsonArray attrCampaignsJson = new JsonArray();
            if (attributionCampaigns == null) return attrCampaignsJson;

            try {
                Iterator it = attributionCampaigns.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    AttributionCampaign campaign = (AttributionCampaign) pair.getValue();

                    if (campaign != null) {
                        if (currentHasValidWindow(campaign)) {
                            attrCampaignsJson.add(campaign.toJson());
                        } else {
                            // The expired campaign is also removed from storage, so it is not
                            // loaded again by a later instance.
                            dataController.removeAttributionCampaign(campaign.getHashSource());
                            it.remove();
                        }
                    }
                }
            } catch (Exception e) {
                EMMALog.e("Error getting attribution campaign json");
            }

            return attrCampaignsJson;
        }
    }

    /**
     * Same scan and pruning as getValidAttrCampaigns, but it builds an org.json array from
     * toJsonLegacy.
     */
    private JSONArray getValidAttrCampaignsLegacy() {
        synchronized (syncObject) {
            JSONArray attrCampaignsJson = new JSONArray();
            if (attributionCampaigns == null) return attrCampaignsJson;

            try {
                Iterator it = attributionCampaigns.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    AttributionCampaign campaign = (AttributionCampaign) pair.getValue();

                    if (campaign != null) {
                        if (currentHasValidWindow(campaign)) {
                            attrCampaignsJson.put(campaign.toJsonLegacy());
                        } else {
                            dataController.removeAttributionCampaign(campaign.getHashSource());
                            it.remove();
                        }
                    }
                }
            } catch (Exception e) {
                EMMALog.e("Error getting attribution campaign json");
            }

            return attrCampaignsJson;
        }
    }

    private void removeReservedUrlParams(Map<String, String> urlParams) {
        for (String reservedParam : reservedUrlParams)
            if (urlParams.containsKey(reservedParam))
                urlParams.remove(reservedParam);
    }
}
