/*
 * Tests the SDK's in-app messages end to end against the test back end: each test starts a
 * session, stores a campaign, rule, native ad or coupon on the back end, asks for it, and checks
 * the views placed in a host activity, the order of listener callbacks and the impression and
 * click events the back end records. Timed hiding is driven by moving the main looper's clock
 * forward. Helpers build JSON payloads from key/value pairs, search view trees and filter recorded
 * events.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.controllers.EMMACampaignController;
import io.emma.android.controllers.EMMAController;
import io.emma.android.interfaces.EMMABatchNativeAdInterface;
import io.emma.android.interfaces.EMMACouponsInterface;
import io.emma.android.interfaces.EMMANativeAdInterface;
import io.emma.android.interfaces.EMMARequestListener;
import io.emma.android.messaging.EMMAAdBallView;
import io.emma.android.messaging.EMMABannerView;
import io.emma.android.model.EMMABannerParams;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMACoupon;
import io.emma.android.model.EMMAEventRequest;
import io.emma.android.model.EMMAInAppRequest;
import io.emma.android.model.EMMANativeAd;
import io.emma.android.model.EMMANativeAdRequest;
import io.emma.android.plugins.EMMAInAppPlugin;

public class InAppJobsTest extends SdkTestBase {

    /**
     * Host screen whose content is a frame holding one child frame with id SLOT, full width and
     * 400 pixels high, so a banner can be aimed at that child through its params.
     */
    public static class HostActivity extends Activity {
        static final int SLOT = 4242;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout layout = new FrameLayout(this);
            FrameLayout slot = new FrameLayout(this);
            slot.setId(SLOT);
            layout.addView(slot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 400));
            setContentView(layout);
        }
    }

    /** Hears the in-app callbacks, and the native ad and coupon ones. */
    static class Listener implements EMMANativeAdInterface, EMMABatchNativeAdInterface, EMMACouponsInterface {
        /**
         * Callbacks as text such as "shown 11" or "batch 2", in arrival order, so a test can
         * compare the whole sequence at once.
         */
        final List<String> heard = new ArrayList<>();
        /**
         * Native ads from single and batch deliveries alike, in arrival order.
         */
        final List<EMMANativeAd> ads = new ArrayList<>();
        final List<EMMACoupon> coupons = new ArrayList<>();

        @Override
        public void onShown(EMMACampaign campaign) {
            heard.add("shown " + campaign.getCampaignID());
        }

        @Override
        public void onHide(EMMACampaign campaign) {
            heard.add("hide " + campaign.getCampaignID());
        }

        @Override
        public void onClose(EMMACampaign campaign) {
            heard.add("close " + campaign.getCampaignID());
        }

        @Override
        public void onReceived(EMMANativeAd nativeAd) {
            ads.add(nativeAd);
        }

        @Override
        public void onBatchReceived(List<EMMANativeAd> nativeAds) {
            ads.addAll(nativeAds);
            heard.add("batch " + nativeAds.size());
        }

        @Override
        public void onCouponsReceived(List<EMMACoupon> received) {
            coupons.addAll(received);
        }

        @Override
        public void onCouponRedemption(boolean success) {
            heard.add("redeemed " + success);
        }

        @Override
        public void onCouponCancelled(boolean success) {
            heard.add("cancelled " + success);
        }

        @Override
        public void onCouponValidRedeemsReceived(int validRedeems) {
            heard.add("valid " + validRedeems);
        }
    }

    /**
     * Builds a JSON object from alternating keys and values, so json("id", "11", "times", 2) gives
     * {"id":"11","times":2}. Keys must be strings, an odd count throws at the missing value, a
     * repeated key keeps its last value, nested json or array results become nested JSON, and key
     * order is a HashMap's, not the arguments'.
     */
    private static JsonObject json(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return new Gson().toJsonTree(map).getAsJsonObject();
    }

    /**
     * Wraps the elements in a JSON array in argument order; no arguments give an empty array.
     */
    private static JsonArray array(JsonElement... elements) {
        JsonArray array = new JsonArray();
        for (JsonElement element : elements) {
            array.add(element);
        }
        return array;
    }

    /** The impression or click events the back end recorded for a campaign. */
    private List<JsonObject> inAppEvents(String type, String campaignId) {
        List<JsonObject> found = new ArrayList<>();
        // Impressions and clicks are recorded as emma_auto_event events; the match is on
        // e_inapp_type and the campaign id, and only the attributes are returned so tests can read
        // e_inapp_communication_id directly.
        for (JsonObject event : events("emma_auto_event")) {
            JsonObject attributes = event.getAsJsonObject("attributes");
            if (attributes.has("e_inapp_type") && attributes.get("e_inapp_type").getAsString().equals(type)
                    && attributes.get("e_inapp_campaign_id").getAsString().equals(campaignId)) {
                found.add(attributes);
            }
        }
        return found;
    }

    /**
     * The peek only checks without consuming; getNextStartedActivity then takes the intent off the
     * queue, so a later call sees only launches after this one.
     */
    private Intent awaitStarted(Activity activity) {
        await("an activity started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first search in child order: a child of the wanted type is returned before any sibling
     * is looked at, and a child group's subtree is searched before the next sibling; null when
     * nothing matches.
     */
    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
                return find((ViewGroup) child, type);
            }
        }
        return null;
    }

    /**
     * Runs the main-looper tasks that fall due within the given span of simulated time, which is
     * how banner and strip timers fire without real waiting.
     */
    private static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * A start view with times 2 opens its page in EMMAWebViewActivity, reports shown then close,
     * records one impression, is shown a second time, and a third request starts nothing.
     */
    @Test
    public void startViewOpensItsPageAndIsShownAsOftenAsItsTimesAllow() {
        EMMAController controller = startedSession();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        backend.setInApp("startview", json("id", "11", "URL", "https://shop.example.com/welcome", "times", 2, "canClose", 1));
        Listener listener = new Listener();

        controller.getCampaignController().getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.STARTVIEW), listener);
        // The start view is launched as an activity from the host, so the test builds that
        // activity itself from the intent to inspect its web view.
        Intent page = awaitStarted(host);
        assertEquals(EMMAWebViewActivity.class.getName(), page.getComponent().getClassName());
        EMMAWebViewActivity startView = Robolectric.buildActivity(EMMAWebViewActivity.class, page).setup().get();
        WebView webView = startView.findViewById(R.id.emma_webview);
        assertEquals("https://shop.example.com/welcome", shadowOf(webView).getLastLoadedUrl());
        assertEquals(List.of("shown 11"), listener.heard);
        // Clicking the first button found in the page's content is what adds close 11 after shown
        // 11.
        find((ViewGroup) startView.findViewById(android.R.id.content), android.widget.Button.class).performClick();
        assertEquals(List.of("shown 11", "close 11"), listener.heard);
        await("the impression", () -> inAppEvents("e_impression", "11").size() == 1);
        // For a start view the impression carries communication id 2.
        assertEquals("2", inAppEvents("e_impression", "11").get(0).get("e_inapp_communication_id").getAsString());

        // The host becomes the current activity again so the second start view is launched from
        // it, where awaitStarted looks.
        controller.setCurrentActivity(host);
        controller.getCampaignController().getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.STARTVIEW), listener);
        awaitStarted(host);
        controller.getCampaignController().getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.STARTVIEW), listener);
        // Three checks have reached the back end, but with times 2 the third must start nothing;
        // the sleep and the always-true await leave time for a late launch before the queue is
        // checked.
        await("the third check", () -> requests("startview/check").size() == 3);
        sleep(200);
        await("nothing", () -> true);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /**
     * A banner is placed in SLOT by its params, records an impression with communication id 5,
     * opens its URL and records a click when tapped, is hidden and removed after emma_banner_time
     * of 5 seconds, and with params cleared goes into the content view.
     */
    @Test
    public void bannerIsPlacedByItsParamsShownTappedAndHidden() {
        EMMAController controller = startedSession();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        controller.getCampaignController().getBannerController().setBannerParams(
                new EMMABannerParams.Builder().setParentViewId(HostActivity.SLOT).build());
        backend.setInApp("banner", json("id", "21", "URL", "https://shop.example.com/banner",
                "emma_url_banner_sp", backend.imageUrl("banner"), "emma_banner_time", 5, "emma_show_on", 1));
        Listener listener = new Listener();

        controller.getCampaignController().getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.BANNER), listener);

        ViewGroup slot = host.findViewById(HostActivity.SLOT);
        // The banner view appears first and its image only after the download, hence two separate
        // waits.
        await("the banner", () -> slot.findViewById(R.id.emma_banner_id) != null);
        ImageView image = find(slot, ImageView.class);
        await("the banner's image", () -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(List.of("shown 21"), listener.heard);
        await("the impression", () -> inAppEvents("e_impression", "21").size() == 1);
        assertEquals("5", inAppEvents("e_impression", "21").get(0).get("e_inapp_communication_id").getAsString());

        image.performClick();
        // Tapping the image starts an activity whose data is the campaign's URL.
        assertEquals("https://shop.example.com/banner", awaitStarted(host).getDataString());
        await("the click", () -> inAppEvents("e_click", "21").size() == 1);

        // Five seconds of simulated time match emma_banner_time 5, after which the image is GONE,
        // hide follows shown and the banner view is out of the slot.
        advance(Duration.ofSeconds(5));
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(List.of("shown 21", "hide 21"), listener.heard);
        assertNull(slot.findViewById(R.id.emma_banner_id));

        // With no params the banner has no target slot, and the next one is added as a direct
        // child of the activity's content view.
        controller.getCampaignController().getBannerController().setBannerParams(null);
        controller.getCampaignController().getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.BANNER), listener);
        ViewGroup content = host.findViewById(android.R.id.content);
        await("the banner in the content", () -> IntStream.range(0, content.getChildCount())
                .anyMatch(i -> content.getChildAt(i) instanceof EMMABannerView));
    }

    /**
     * A strip with emma_shown_time 3 becomes the first child of the content view with its message,
     * reports shown and an impression with communication id 6, and after 3 simulated seconds is
     * removed as hide is heard.
     */
    @Test
    public void stripShowsItsMessageAndClosesAfterItsTime() {
        EMMAController controller = startedSession();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        backend.setInApp("strip", json("id", "31", "emma_message", "Free shipping today", "emma_background_color", "#000000",
                "emma_text_color", "#ffffff", "emma_shown_time", 3));
        Listener listener = new Listener();

        controller.getCampaignController().getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.STRIP), listener);

        ViewGroup content = host.findViewById(android.R.id.content);
        await("the strip", () -> content.findViewById(R.id.emma_strip_id) != null);
        // Index 0 shows the strip is inserted ahead of the host's own frame, which was there
        // first.
        assertEquals(R.id.emma_strip_id, content.getChildAt(0).getId());
        assertEquals("Free shipping today", find((ViewGroup) content.getChildAt(0), TextView.class).getText().toString());
        assertEquals(List.of("shown 31"), listener.heard);
        await("the impression", () -> inAppEvents("e_impression", "31").size() == 1);
        assertEquals("6", inAppEvents("e_impression", "31").get(0).get("e_inapp_communication_id").getAsString());

        advance(Duration.ofSeconds(3));
        assertNull(content.findViewById(R.id.emma_strip_id));
        assertEquals(List.of("shown 31", "hide 31"), listener.heard);
    }

    /**
     * A strip asked for while the current screen is a plain Activity is refused with a log line
     * and no callback; once HostActivity is up, the next strip shows and shown 35 is the only
     * callback heard.
     */
    @Test
    public void stripAfterOneOnAScreenWithoutContentShows() {
        EMMAController controller = startedSession();
        Activity bare = Robolectric.buildActivity(Activity.class).setup().get();
        backend.setInApp("strip", json("id", "35", "emma_message", "Hello", "emma_background_color", "#000000",
                "emma_text_color", "#ffffff", "emma_shown_time", 0));
        Listener listener = new Listener();
        controller.getCampaignController().getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.STRIP), listener);
        await("the refused strip", () -> logged("Strip cannot be loaded"));
        // The refused strip left the bare activity's content view with no children.
        assertEquals(0, ((ViewGroup) bare.findViewById(android.R.id.content)).getChildCount());

        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        controller.getCampaignController().getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.STRIP), listener);

        await("the strip", () -> host.findViewById(R.id.emma_strip_id) != null);
        assertEquals(List.of("shown 35"), listener.heard);
    }

    /**
     * An ad ball shows once its image loads, follows a drag of the finger, opens its URL in an
     * inner web view on release, records impression and click, and closeAdBall removes it and
     * reports close.
     */
    @Test
    public void adBallShowsItsImageOpensItsPageOnTapAndCloses() {
        EMMAController controller = startedSession();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        backend.setInApp("adball", json("id", "41", "URL", "https://shop.example.com/ball", "IMAGE_URL", backend.imageUrl("ball"),
                "clickMode", json("type", "tap")));
        Listener listener = new Listener();

        controller.getCampaignController().getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.ADBALL), listener);

        ViewGroup content = host.findViewById(android.R.id.content);
        await("the ad ball", () -> find(content, EMMAAdBallView.class) != null);
        EMMAAdBallView ball = find(content, EMMAAdBallView.class);
        await("the ball's image", () -> ball.getVisibility() == View.VISIBLE);
        // The ball may hold several image views; the one with a drawable is taken as the loaded
        // image, and the last such child wins.
        ImageView image = null;
        for (int i = 0; i < ball.getChildCount(); i++) {
            if (ball.getChildAt(i) instanceof ImageView && ((ImageView) ball.getChildAt(i)).getDrawable() != null) {
                image = (ImageView) ball.getChildAt(i);
            }
        }
        assertNotNull(image);
        assertEquals(List.of("shown 41"), listener.heard);
        await("the impression", () -> inAppEvents("e_impression", "41").size() == 1);

        float top = image.getY();
        // A down at y 10 then a move to y 12 shifts the image by 2 pixels, so its y ends at top +
        // 2 within half a pixel; the up at that spot then opens the page.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 10, 12, 0));
        assertEquals(top + 2, image.getY(), 0.5f);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 12, 0));
        WebView page = ball.findViewById(R.id.emma_webview);
        assertEquals("https://shop.example.com/ball", shadowOf(page).getLastLoadedUrl());
        await("the click", () -> inAppEvents("e_click", "41").size() == 1);

        controller.getCampaignController().getAdBallController().closeAdBall();
        assertNull(find(content, EMMAAdBallView.class));
        assertEquals(List.of("shown 41", "close 41"), listener.heard);
    }

    /**
     * An ad ball whose image fails to load is still added to the content view but, after the
     * failure is logged, is not made visible.
     */
    @Test
    public void adBallWhoseImageFailsStaysHidden() {
        EMMAController controller = startedSession();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        backend.setInApp("adball", json("id", "42", "URL", "https://shop.example.com/ball", "IMAGE_URL", backend.baseUrl() + "missing.png"));

        controller.getCampaignController().getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.ADBALL), new Listener());

        ViewGroup content = host.findViewById(android.R.id.content);
        await("the ad ball", () -> find(content, EMMAAdBallView.class) != null);
        await("the failed image", () -> logged("Image could not be loaded"));
        // The sleep and the idle give any late visibility change a chance to run before the
        // assertion.
        sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(View.VISIBLE, find(content, EMMAAdBallView.class).getVisibility());
    }

    /**
     * One native-ad entry for a template, with times 0, show_on 1, a Title text field and a CTA
     * link field whose value ends with the campaign id.
     */
    private static JsonObject nativeAd(String templateId, String campaignId, String title) {
        return json("campaign_id", campaignId, "id", templateId, "times", 0, "show_on", 1, "fields", array(
                json("name", "Title", "type", "text", "value", title),
                json("name", "CTA", "type", "link", "subtype", "cta", "value", "https://shop.example.com/" + campaignId)));
    }

    /**
     * A native-ad request for one template; with batch true the ads arrive together through
     * onBatchReceived.
     */
    private static EMMANativeAdRequest nativeRequest(String templateId, boolean batch) {
        EMMANativeAdRequest request = new EMMANativeAdRequest();
        request.setTemplateId(templateId);
        request.setBatch(batch);
        return request;
    }

    /**
     * A single native ad reaches onReceived with its fields and can be serialized, a batch of two
     * arrives in order, openNativeAd starts the CTA URL and records a click with communication id
     * 7, and a template with no ads answers success without a response and delivers nothing.
     */
    @Test
    public void nativeAdsReachTheirListenersAndOpenTheirUrl() throws Exception {
        EMMAController controller = startedSession();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        backend.setNativeAds("tpl-1", array(nativeAd("tpl-1", "71", "Spring sale")));
        backend.setNativeAds("tpl-batch", array(nativeAd("tpl-batch", "72", "First"), nativeAd("tpl-batch", "73", "Second")));
        EMMACampaignController campaigns = controller.getCampaignController();

        Listener single = new Listener();
        campaigns.getInAppMessage(nativeRequest("tpl-1", false), single);
        await("the native ad", () -> single.ads.size() == 1);
        EMMANativeAd ad = single.ads.get(0);
        assertEquals(71, (int) ad.getCampaignID());
        assertEquals("Spring sale", ad.getField("Title"));
        // Writing the ad to an object stream throws NotSerializableException unless the ad and all
        // it holds are serializable, so this line is the serialization check.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(ad);

        Listener batch = new Listener();
        campaigns.getInAppMessage(nativeRequest("tpl-batch", true), batch);
        await("the batch", () -> batch.heard.contains("batch 2"));
        assertEquals("Second", batch.ads.get(1).getField("Title"));

        campaigns.openNativeAd(ad);
        // The started intent's data is the CTA field's value, which for campaign 71 ends in /71.
        assertEquals("https://shop.example.com/71", shadowOf(host).getNextStartedActivity().getDataString());
        await("the click", () -> inAppEvents("e_click", "71").size() == 1);
        assertEquals("7", inAppEvents("e_click", "71").get(0).get("e_inapp_communication_id").getAsString());

        Listener none = new Listener();
        EMMANativeAdRequest empty = nativeRequest("tpl-none", false);
        List<String> replies = new ArrayList<>();
        empty.setRequestListener(new EMMARequestListener() {
            @Override
            public void onStarted(String id) {
            }

            @Override
            public void onSuccess(String id, boolean hasResponse) {
                replies.add("success " + hasResponse);
            }

            @Override
            public void onFailed(String id) {
                replies.add("failed");
            }
        });
        campaigns.getInAppMessage(empty, none);
        // A template with no ads still reports success, but with hasResponse false.
        await("the empty reply", () -> replies.equals(List.of("success false")));
        assertTrue(none.ads.isEmpty());
    }

    /**
     * Plugin for template tpl-plugin that records each ad it is asked to show, sends its
     * impression and tells the shown listeners; dismiss does nothing.
     */
    static class Plugin extends EMMAInAppPlugin {
        final List<EMMANativeAd> shown = new ArrayList<>();

        @Override
        public String getId() {
            return "tpl-plugin";
        }

        @Override
        public void show(Activity parent, EMMANativeAd ad) {
            shown.add(ad);
            sendImpression(ad);
            invokeShownListeners(ad);
        }

        @Override
        public void dismiss() {
        }
    }

    /**
     * A native ad whose template matches a registered plugin's id goes to that plugin instead of
     * the request's listener, and the plugin's shown call reaches the interface added with
     * addInAppMessageInterface.
     */
    @Test
    public void pluginShowsTheNativeAdsOfItsTemplate() {
        EMMAController controller = startedSession();
        Robolectric.buildActivity(HostActivity.class).setup();
        Plugin plugin = new Plugin();
        controller.getInAppPluginController().addInAppPlugin(plugin);
        Listener inApp = new Listener();
        controller.getCampaignController().addInAppMessageInterface(inApp);
        backend.setNativeAds("tpl-plugin", array(nativeAd("tpl-plugin", "81", "Tab")));
        Listener nativeListener = new Listener();

        controller.getCampaignController().getInAppMessage(nativeRequest("tpl-plugin", false), nativeListener);

        await("the plugin", () -> plugin.shown.size() == 1);
        assertEquals(81, (int) plugin.shown.get(0).getCampaignID());
        assertTrue(nativeListener.ads.isEmpty());
        assertEquals(List.of("shown 81"), inApp.heard);
        await("the impression", () -> inAppEvents("e_impression", "81").size() == 1);
    }

    private static EMMAInAppRequest couponRequest(EMMACampaign.Type type, String couponId) {
        EMMAInAppRequest request = new EMMAInAppRequest(type);
        request.setInAppMessageId(couponId);
        return request;
    }

    /**
     * After login as cust-1 the one coupon is listed with its id, title and end time, redeeming
     * raises its count on the back end from 0 to 1, valid redeems then report 2, and cancelling
     * brings the count back to 0.
     */
    @Test
    public void couponsAreListedRedeemedCountedAndCancelled() {
        EMMAController controller = startedSession();
        controller.getUserController().loginUser("cust-1", "one@example.com", null);
        // MAX_REDEEM 3 with no redeems yet; END is read as a date, checked below to the minute.
        backend.setCoupons("cust-1", array(json("ID", 501, "TITLE", "Ten off", "MAX_REDEEM", 3, "CURRENT_REDEEMS", 0,
                "END", "2027-01-31 12:30:00")));
        EMMACampaignController campaigns = controller.getCampaignController();
        Listener listener = new Listener();
        controller.getCouponsController().addCouponsCallback(listener);

        campaigns.getInAppMessage(new EMMAInAppRequest(EMMACampaign.Type.COUPON), listener);
        await("the coupons", () -> listener.coupons.size() == 1);
        assertEquals(501, listener.coupons.get(0).getCouponId());
        assertEquals("Ten off", listener.coupons.get(0).getTitle());
        assertEquals("2027-01-31 12:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(listener.coupons.get(0).getDateEnd()));

        campaigns.getInAppMessage(couponRequest(EMMACampaign.Type.REDEEM_COUPON, "501"), listener);
        await("the redeem", () -> listener.heard.contains("redeemed true"));
        assertEquals(1, backend.coupons("cust-1").get(0).getAsJsonObject().get("CURRENT_REDEEMS").getAsInt());

        campaigns.getInAppMessage(couponRequest(EMMACampaign.Type.COUPON_VALID_REDEEMS, "501"), listener);
        // Two valid redeems follow from MAX_REDEEM 3 less the one redeem just made.
        await("the valid redeems", () -> listener.heard.contains("valid 2"));

        campaigns.getInAppMessage(couponRequest(EMMACampaign.Type.CANCEL_COUPON, "501"), listener);
        await("the cancel", () -> listener.heard.contains("cancelled true"));
        assertEquals(0, backend.coupons("cust-1").get(0).getAsJsonObject().get("CURRENT_REDEEMS").getAsInt());
        // The redeem, count and cancel callbacks arrive in request order, and none of them lists
        // coupons again, so the list still holds one.
        assertEquals(List.of("redeemed true", "valid 2", "cancelled true"), listener.heard);
        assertEquals(1, listener.coupons.size());
    }

    /**
     * A rule stored for the event checkout turns tracking that event into the rule's strip, whose
     * text is the rule's message.
     */
    @Test
    public void eventWithARuleShowsTheRulesMessage() {
        startedSession();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        backend.setRule("checkout", json("type", "strip", "id", 61, "times", 0, "emma_message", "Thanks for your order",
                "emma_background_color", "#112233", "emma_text_color", "#ffffff", "emma_shown_time", 4));

        // Only the event is tracked here; the test never asks for an in-app message itself.
        EMMA.getInstance().trackEvent(new EMMAEventRequest("checkout"));

        ViewGroup content = host.findViewById(android.R.id.content);
        await("the rule's strip", () -> content.findViewById(R.id.emma_strip_id) != null);
        assertEquals("Thanks for your order", find((ViewGroup) content.findViewById(R.id.emma_strip_id), TextView.class).getText().toString());
    }
}
