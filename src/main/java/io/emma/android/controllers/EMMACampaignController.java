/*
 * Routes in-app campaign traffic between the app and the per-type sub-controllers created in the
 * constructor. A request enters through the public getInAppMessage, which files the caller's
 * listener (native-ad listeners go to the native-ad controller keyed by template id, the rest into
 * a shared set). It then builds a type-specific internal request from the current user, device
 * and, for coupons, customer id, and queues it on the main controller's operation queue. Replies
 * come back through treatInAppResponse, which accepts only request ids held in the
 * requested-messages map, maps the type and action strings to a campaign type, and hands the
 * parsed campaign to the matching controller. Rules arriving through onRuleReceived replace the
 * current rule after closing what the previous one showed, and clicks and impressions are reported
 * as auto events.
 */
package io.emma.android.controllers;

import android.text.TextUtils;

import io.emma.android.enums.CommunicationTypes;
import io.emma.android.interfaces.EMMABatchNativeAdInterface;
import io.emma.android.interfaces.EMMAInAppMessageInterface;
import io.emma.android.interfaces.EMMANativeAdInterface;
import io.emma.android.interfaces.EMMARuleHandler;
import io.emma.android.model.EMMAAdBallCampaign;
import io.emma.android.model.EMMABannerCampaign;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAInAppRequest;
import io.emma.android.model.EMMANativeAd;
import io.emma.android.model.EMMANativeAdRequest;
import io.emma.android.model.EMMAResponse;
import io.emma.android.model.EMMAStartViewCampaign;
import io.emma.android.model.EMMAStripCampaign;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMAInternalAdballRequest;
import io.emma.android.model.internal.EMMAInternalBannerRequest;
import io.emma.android.model.internal.EMMAInternalCancelCouponRequest;
import io.emma.android.model.internal.EMMAInternalCouponRequest;
import io.emma.android.model.internal.EMMAInternalCouponValidRedeems;
import io.emma.android.model.internal.EMMAInternalNativeAdRequest;
import io.emma.android.model.internal.EMMAInternalRedeemCouponRequest;
import io.emma.android.model.internal.EMMAInternalStartViewRequest;
import io.emma.android.model.internal.EMMAInternalStripRequest;
import io.emma.android.model.internal.EMMAObservableTransmitObject;
import io.emma.android.model.internal.EMMARule;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EMMACampaignController extends EMMABaseController implements EMMARuleHandler {

    /**
     * Rule whose campaign is currently displayed; set by showRule only after the campaign is
     * shown, and cleared by cleanRules.
     */
    private EMMARule currentRule;

    private EMMABannerController bannerController;
    private EMMAStripController stripController;
    private EMMAAdBallController adBallController;
    private EMMACouponsController couponsController;
    private EMMANativeAdController nativeAdController;
    private EMMAWebViewController webViewController;

    /**
     * Created lazily on the first addInAppMessageInterface, so it stays null until then and every
     * reader checks for null; the copy-on-write set lets the invoke loops iterate while listeners
     * are added or removed.
     */
    private CopyOnWriteArraySet<EMMAInAppMessageInterface> inAppMessages;
    /**
     * Created lazily under the instance lock in getRequestedInAppMessages; treatInAppResponse
     * matches incoming request ids against its values, and cancelInAppMessage removes entries by
     * key.
     */
    private HashMap<String, String> requestedInAppMessages;

    /**
     * Every sub-controller is built here with the same main controller, so the getters below never
     * return null.
     */
    EMMACampaignController(EMMAController mainController) {
        super(mainController);

        bannerController = new EMMABannerController(mainController);
        stripController = new EMMAStripController(mainController);
        adBallController = new EMMAAdBallController(mainController);
        couponsController = new EMMACouponsController(mainController);
        nativeAdController = new EMMANativeAdController(mainController);
        webViewController = new EMMAWebViewController(mainController);
    }

    public void addNativeAdBatchInterface(EMMABatchNativeAdInterface batchNativeAdInterface,
                                          String templateId) {
        getNativeAdController().addBatchNativeAdInterface(batchNativeAdInterface, templateId);
    }

    public void addNativeAdInterface(EMMANativeAdInterface nativeAdInterface, String templateId) {
        getNativeAdController().addNativeAdInterface(nativeAdInterface, templateId);
    }

    /**
     * Only start view and ad ball campaigns are closed explicitly; for any other campaign type the
     * rule is just forgotten, leaving its view to its own controller.
     */
    public void cleanRules() {
        //close whatever the current rule is showing and forget the rule
        if (currentRule != null) {
            EMMACampaign campaign = currentRule.getCampaign();
            if (campaign instanceof EMMAStartViewCampaign) {
                getWebViewController().closeWebView();
            }
            if (campaign instanceof EMMAAdBallCampaign) {
                getAdBallController().closeAdBall();
            }

            currentRule = null;
        }
    }

    /**
     * The type must be non-null, because a switch on a null String throws NullPointerException;
     * the caller checks this first. For example, type "coupon" with action "cancel" gives
     * CANCEL_COUPON, and with a null or unknown action gives COUPON. An unrecognised type returns
     * null, which tells the caller to drop the response.
     */
    private EMMACampaign.Type getCampaignType(String type, String action) {
        switch (type) {
            case "startview":
                return EMMACampaign.Type.STARTVIEW;
            case "adball":
                return EMMACampaign.Type.ADBALL;
            case "banner":
                return EMMACampaign.Type.BANNER;
            case "coupon":
                if (action != null && action.equals("redeem")) {
                    return EMMACampaign.Type.REDEEM_COUPON;
                } else if (action != null && action.equals("cancel")) {
                    return EMMACampaign.Type.CANCEL_COUPON;
                } else if (action != null && action.equals("validredeems")) {
                    return EMMACampaign.Type.COUPON_VALID_REDEEMS;
                } else {
                    return EMMACampaign.Type.COUPON;
                }
            case "strip":
                return EMMACampaign.Type.STRIP;
            case "native_ad":
                return EMMACampaign.Type.NATIVEAD;
        }
        return null;
    }

    public EMMAAdBallController getAdBallController() {
        return adBallController;
    }

    public EMMABannerController getBannerController() {
        return bannerController;
    }

    public EMMACouponsController getCouponsController() {
        return couponsController;
    }

    /**
     * Returns the live listener set once one exists; before that it returns a new empty HashSet
     * that is not stored, so anything added to it is not kept.
     */
    public Set<EMMAInAppMessageInterface> getInAppListeners() {
        Set<EMMAInAppMessageInterface> inAppListeners = inAppMessages;

        if (inAppListeners == null) {
            inAppListeners = new HashSet<>();
        }
        return inAppListeners;
    }

    /**
     * A native ad request without a template id returns at once, with nothing registered and
     * nothing sent. When the listener's type does not match the batch flag, the mismatch is only
     * logged and the request is still sent. Non-native listeners join the shared set used by the
     * invoke methods.
     */
    public void getInAppMessage(EMMAInAppRequest request,
                                EMMAInAppMessageInterface inAppMessageInterface) {
        if (request instanceof EMMANativeAdRequest) {
            EMMANativeAdRequest nativeAdRequest = (EMMANativeAdRequest) request;
            if (nativeAdRequest.getTemplateId() == null) {
                EMMALog.d("Request params cannot be null. Template id is mandatory");
                return;
            }

            if (inAppMessageInterface != null) {
                if (nativeAdRequest.isBatch()) {
                    if (inAppMessageInterface instanceof EMMABatchNativeAdInterface) {
                        addNativeAdBatchInterface((EMMABatchNativeAdInterface) inAppMessageInterface,
                                nativeAdRequest.getTemplateId());
                    } else {
                        EMMALog.d("Batch native ad must be implement EMMABatchNativeAdInterface");
                    }
                } else {
                    if (inAppMessageInterface instanceof EMMANativeAdInterface) {
                        addNativeAdInterface((EMMANativeAdInterface) inAppMessageInterface,
                                nativeAdRequest.getTemplateId());
                    } else {
                        EMMALog.d("Native ad must be implement EMMANativeAdInterface");
                    }
                }
            }
        } else {
            if (inAppMessageInterface != null) {
                addInAppMessageInterface(inAppMessageInterface);
            }
        }
        getInAppMessage(request);
    }

    /**
     * Coupon redeem, cancel and valid-redeems requests need an in-app message id; without one they
     * only log, and nothing is queued. The native ad branch checks the request class and template
     * id again, and returns early if either check fails.
     */
    private void getInAppMessage(EMMAInAppRequest request) {
        EMMAObservableTransmitObject requestObject = null;

        // Create the request object using the request data
        switch (request.getType()) {
            case STARTVIEW:
                requestObject = new EMMAInternalStartViewRequest(
                        getMainController().getUserController().getUser(),
                        getMainController().getDevice(), request);
                break;

            case ADBALL:
                requestObject = new EMMAInternalAdballRequest(
                        getMainController().getUserController().getUser(),
                        getMainController().getDevice(), request);
                break;

            case BANNER:
                requestObject = new EMMAInternalBannerRequest(
                        getMainController().getUserController().getUser(),
                        getMainController().getDevice(), request);
                break;

            case STRIP:
                requestObject = new EMMAInternalStripRequest(
                        getMainController().getUserController().getUser(),
                        getMainController().getDevice(), request);
                break;

            case COUPON:
                requestObject = new EMMAInternalCouponRequest(
                        getMainController().getUserController().getUser(),
                        getMainController().getDevice(),
                        getMainController().getDataController().getCustomerId(), request);
                break;

            case REDEEM_COUPON:
                if (request.getInAppMessageId() != null) {
                    requestObject = new EMMAInternalRedeemCouponRequest(
                            getMainController().getUserController().getUser(),
                            getMainController().getDevice(),
                            getMainController().getDataController().getCustomerId(), request);
                } else {
                    EMMALog.d("Redeem coupon operation needs coupon id parameter");
                }
                break;

            case CANCEL_COUPON:
                if (request.getInAppMessageId() != null) {
                    requestObject = new EMMAInternalCancelCouponRequest(
                            getMainController().getUserController().getUser(),
                            getMainController().getDevice(),
                            getMainController().getDataController().getCustomerId(), request);
                } else {
                    EMMALog.d("Cancel coupon operation needs coupon id parameter");
                }
                break;

            case COUPON_VALID_REDEEMS:
                if (request.getInAppMessageId() != null) {
                    requestObject = new EMMAInternalCouponValidRedeems(
                            getMainController().getUserController().getUser(),
                            getMainController().getDevice(),
                            getMainController().getDataController().getCustomerId(), request);
                } else {
                    EMMALog.d("Valid validRedeems coupon operation needs coupon id parameter");
                }
                break;

            case NATIVEAD:
                if (request instanceof EMMANativeAdRequest) {
                    EMMANativeAdRequest nativeAdRequest = (EMMANativeAdRequest) request;
                    if (nativeAdRequest.getTemplateId() != null) {
                        requestObject = new EMMAInternalNativeAdRequest(
                                getMainController().getUserController().getUser(),
                                getMainController().getDevice(),
                                nativeAdRequest);
                    } else {
                        EMMALog.d("Native ad request must include template id parameter");
                        return;
                    }
                } else {
                    EMMALog.d("Native ad request must be instance of EMMANativeAdRequest");
                    return;
                }

                break;
        }

        // The request object stays null when an id is missing or the type has no case above, so in
        // those cases no network operation is queued.
        if (requestObject != null) {
            getMainController().getOperationQueue().addObjectToQueue(requestObject);
        }
    }

    public EMMANativeAdController getNativeAdController() {
        return nativeAdController;
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each create a separate
     * map and lose entries.
     */
    public synchronized Map<String, String> getRequestedInAppMessages() {
        if (requestedInAppMessages == null) {
            requestedInAppMessages = new HashMap<>();
        }
        return requestedInAppMessages;
    }

    public EMMAStripController getStripController() {
        return stripController;
    }

    public EMMAWebViewController getWebViewController() {
        return webViewController;
    }

    /**
     * Null entries are skipped; a listener's exception would stop the loop, and later listeners
     * would then not be notified.
     */
    public void invokeCloseInAppMessage(EMMACampaign campaign) {
        if (inAppMessages != null) {
            for (EMMAInAppMessageInterface inAppListener : inAppMessages) {
                if (inAppListener != null) {
                    inAppListener.onClose(campaign);
                }
            }
        }
    }

    public void invokeHideInAppMessage(EMMACampaign campaign) {
        if (inAppMessages != null) {
            for (EMMAInAppMessageInterface inAppListener : inAppMessages) {
                if (inAppListener != null) {
                    inAppListener.onHide(campaign);
                }
            }
        }
    }

    public void invokeShownInAppMessage(EMMACampaign campaign) {
        if (inAppMessages != null) {
            for (EMMAInAppMessageInterface inAppListener : inAppMessages) {
                if (inAppListener != null) {
                    inAppListener.onShown(campaign);
                }
            }
        }
    }

    /**
     * Callback from EMMARuleHandler; all rule handling happens in showRule.
     */
    public void onRuleReceived(EMMARule rule) {
        showRule(rule);
    }

    /**
     * The click is tracked before the CTA is checked, so a native ad with an empty CTA is still
     * counted as clicked but opens nothing. A non-empty CTA is wrapped in a new closable campaign
     * that carries the ad's campaign id.
     */
    public void openNativeAd(EMMANativeAd nativeAd) {
        if (nativeAd == null) {
            EMMALog.e("NativeAd can not be null");
            return;
        }
        sendClick(CommunicationTypes.NATIVE_AD.getCommunicationId(), nativeAd);

        if (!TextUtils.isEmpty(nativeAd.getCta())) {
            EMMACampaign campaign = new EMMANativeAd();
            campaign.setCanClose(true);
            campaign.setCampaignID(nativeAd.getCampaignID());
            campaign.setCampaignUrl(nativeAd.getCta());

            // A CTA that is a web address and not flagged for the web view goes to showUrlOnChrome
            // with the current activity; any other CTA, including one that is not a web address,
            // opens in the standard web view.
            if (nativeAd.showOnWebView() == false && EMMAUrlUtils.isWebAddress(nativeAd.getCta())) {
                getWebViewController().showUrlOnChrome(getMainController().getCurrentActivity(),
                        campaign.getCampaignUrl());
            } else {
                getWebViewController().showStandardWebView(campaign);
            }
        }
    }

    public void removeBatchNativeAdInterface(EMMABatchNativeAdInterface batchNativeAdInterface) {
        if (batchNativeAdInterface != null) {
            getNativeAdController().removeBatchNativeAdInterface(batchNativeAdInterface);
        }
    }

    /**
     * Null listeners are ignored, and a listener already present is not added twice.
     */
    public void addInAppMessageInterface(EMMAInAppMessageInterface inAppListener) {
        if (inAppListener != null) {
            if (inAppMessages == null) {
                inAppMessages = new CopyOnWriteArraySet<>();
            }
            if (!inAppMessages.contains(inAppListener)) {
                inAppMessages.add(inAppListener);
            }
        }
    }

    public void removeInAppMessageInterface(EMMAInAppMessageInterface inAppListener) {
        if (inAppListener != null && inAppMessages != null && inAppMessages.contains(inAppListener)) {
            inAppMessages.remove(inAppListener);
        }
    }

    /**
     * Removing the entry means a later response carrying that request id no longer passes the
     * containsValue check in treatInAppResponse and is ignored.
     */
    public void cancelInAppMessage(String type) {
        getRequestedInAppMessages().remove(type);
    }

    public void removeNativeAdInterface(EMMANativeAdInterface nativeAdInterface) {
        if (nativeAdInterface != null) {
            getNativeAdController().removeNativeAdInterface(nativeAdInterface);
        }
    }

    /**
     * Records one "emma_auto_event" with the click marker, the communication id and the campaign
     * id, all as strings; campaign must not be null, since its id is read.
     */
    public void sendClick(int communicationType, EMMACampaign campaign) {
        Map<String, Object> data = new HashMap<>();
        data.put("e_inapp_type", "e_click");
        data.put("e_inapp_communication_id", String.valueOf(communicationType));
        data.put("e_inapp_campaign_id", String.valueOf(campaign.getCampaignID()));
        getMainController().getEventController().trackEvent("emma_auto_event",
                data, false);
    }

    /**
     * Same event shape as sendClick, but with the impression marker in "e_inapp_type".
     */
    public void sendImpression(int communicationType, EMMACampaign campaign) {
        Map<String, Object> data = new HashMap<>();
        data.put("e_inapp_type", "e_impression");
        data.put("e_inapp_communication_id", String.valueOf(communicationType));
        data.put("e_inapp_campaign_id", String.valueOf(campaign.getCampaignID()));
        getMainController().getEventController().trackEvent("emma_auto_event",
                data, false);
    }

    /**
     * Dispatches by runtime class with separate ifs rather than else-if; a campaign matching none
     * of the four types is ignored without any log.
     */
    public void show(EMMACampaign campaign) {
        if (campaign instanceof EMMAStartViewCampaign) {
            getWebViewController().showStartView((EMMAStartViewCampaign) campaign);
        }

        if (campaign instanceof EMMABannerCampaign) {
            getBannerController().showBanner((EMMABannerCampaign) campaign);
        }

        if (campaign instanceof EMMAStripCampaign) {
            getStripController().showStrip((EMMAStripCampaign) campaign);
        }

        if (campaign instanceof EMMAAdBallCampaign) {
            getAdBallController().show((EMMAAdBallCampaign) campaign);
        }
    }

    /**
     * cleanRules runs first so the previous rule's start view or ad ball is closed before the new
     * campaign appears. The start-view check compares the exact class, so a subclass of
     * EMMAStartViewCampaign would go through show instead of treatWebViewResponse.
     */
    private void showRule(EMMARule currentRule) {
        cleanRules();

        if (currentRule.getCampaign().getClass().equals(EMMAStartViewCampaign.class)) {
            //start view campaigns are handed to the web view controller
            getWebViewController().treatWebViewResponse(currentRule.getCampaign());
        } else {
            show(currentRule.getCampaign());
        }
        this.currentRule = currentRule;
    }

    /**
     * Responses whose request id is not a value in the requested map are dropped. A response with
     * either native ad field set goes to the native-ad controller; otherwise the inner in-app
     * response is passed on, with response.status as the second argument.
     */
    public void treatInAppResponse(EMMAResponse response, String requestId) {
        if (getRequestedInAppMessages().containsValue(requestId)) {
            if (response.nativeAdResponse != null || response.nativeAdsResponse != null) {
                getNativeAdController().treatNativeAdResponse(response, response.status);
            } else {
                treatInAppResponse(response.inAppResponse, response.status);
            }
        }
    }

    /**
     * A null response or a null type is ignored, as is any type that getCampaignType cannot map.
     * Display types are parsed with each campaign class's fromResponse, while coupon types pass
     * the raw response and the given id to the coupons controller. NATIVEAD has no case here, so a
     * native ad type reaching this overload has no effect.
     */
    public void treatInAppResponse(EMMAInAppResponse inAppResponse, String requestId) {
        if (inAppResponse != null && inAppResponse.type != null) {
            EMMACampaign.Type type = getCampaignType(inAppResponse.type, inAppResponse.action);

            if (type == null) {
                return;
            }

            switch (type) {
                case STARTVIEW:
                    EMMAStartViewCampaign startViewCampaign =
                            EMMAStartViewCampaign.fromResponse(inAppResponse);
                    getWebViewController().treatWebViewResponse(startViewCampaign);
                    break;

                case ADBALL:
                    EMMAAdBallCampaign adBallCampaign =
                            EMMAAdBallCampaign.fromResponse(inAppResponse);
                    getAdBallController().treatAdBallResponse(adBallCampaign);
                    break;

                case BANNER:
                    EMMABannerCampaign bannerCampaign =
                            EMMABannerCampaign.fromResponse(inAppResponse);
                    getBannerController().treatBannerResponse(bannerCampaign);
                    break;

                case STRIP:
                    EMMAStripCampaign stripCampaign = EMMAStripCampaign.fromResponse(inAppResponse);
                    getStripController().treatStripResponse(stripCampaign);
                    break;

                case COUPON:
                    getCouponsController().treatCouponsResponse(inAppResponse);
                    break;

                case REDEEM_COUPON:
                    getCouponsController().treatRedeemResponse(inAppResponse, requestId);
                    break;

                case CANCEL_COUPON:
                    getCouponsController().treatCancelCouponResponse(inAppResponse, requestId);
                    break;

                case COUPON_VALID_REDEEMS:
                    getCouponsController().treatValidRedeemsResponse(inAppResponse, requestId);
                    break;
            }
        }
    }
}
