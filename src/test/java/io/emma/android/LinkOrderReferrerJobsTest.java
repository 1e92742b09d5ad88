/*
 * Tests, under Robolectric, how the SDK handles incoming links, orders and install referrers. Each
 * effect is checked through the intents started on the shadowed application and through the
 * events, users, orders and requests that the test back end records. All tests but the referrer
 * test begin from startedSession(); that one saves a configuration and seeds a referrer before
 * starting the session itself. Link tests first call declareDeepLinkActivity(), so that a handled
 * link has a named activity to open. Back-end effects are asynchronous, so they are awaited;
 * started activities are read at once.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Collections;

import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMALinkController;
import io.emma.android.controllers.EMMAOrderController;
import io.emma.android.exceptions.NoReferrerFoundException;
import io.emma.android.model.EMMAEventRequest;
import io.emma.android.model.internal.ReferrerDetailsWrapper;

public class LinkOrderReferrerJobsTest extends SdkTestBase {

    /**
     * Empty activity used only as the target named in the application metadata; the link tests
     * compare the opened intent's component with its class name.
     */
    public static class DeepLinkActivity extends Activity {
    }

    /**
     * Must run before a link is handled, because the opened activity comes from the metadata the
     * SDK reads at that point.
     */
    private void declareDeepLinkActivity() throws Exception {
        // The package info comes from the shadow package manager's own record, so a value put into
        // its metadata is seen by later metadata lookups for this package.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("io.emma.DEEPLINK_OPEN_ACTIVITY", DeepLinkActivity.class.getName());
    }

    /**
     * Most assertions look inside an event's "attributes" object, where the click and install
     * details are kept.
     */
    private JsonObject attributes(JsonObject event) {
        return event.getAsJsonObject("attributes");
    }

    @Test
    public void powlinkRecordsItsAttributionKeepsRetargetingAndOpensTheDeepLinkActivity() throws Exception {
        EMMAController controller = startedSession();
        declareDeepLinkActivity();

        // The link carries ecid=camp-7, aw=24, rt=true and color=green. The assertions below
        // expect the SDK to take camp-7 as e_ecid and leave only the remaining parameter as
        // e_params, {"color":"green"}.
        EMMALinkController.handleLink(app, Uri.parse("https://powlink.io/spring?ecid=camp-7&aw=24&rt=true&color=green"));

        // The activity is checked before any wait, so the SDK starts it within the handleLink call
        // itself. The intent keeps the full URL, query included.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://powlink.io/spring?ecid=camp-7&aw=24&rt=true&color=green", opened.getDataString());
        // The from_emma_sdk extra marks the intent as started by the SDK.
        assertTrue(opened.getBooleanExtra("from_emma_sdk", false));
        // Unlike the activity start, the click event reaches the back end later, so the test waits
        // until one auto event has an attribution type.
        await("the engagement click", () -> events("emma_auto_event").stream().anyMatch(e -> attributes(e).has("e_attribution_type")));
        JsonObject click = events("emma_auto_event").stream().filter(e -> attributes(e).has("e_attribution_type")).findFirst().get();
        assertEquals("e_click_engagement", attributes(click).get("e_attribution_type").getAsString());
        assertEquals("camp-7", attributes(click).get("e_ecid").getAsString());
        assertEquals("{\"color\":\"green\"}", attributes(click).get("e_params").getAsString());

        // An entw parameter on the powlink.io host yields a basic click. The same parameter on
        // another host yields none, so exactly two attributed auto events exist: the engagement
        // one and the basic one.
        EMMALinkController.handleLink(app, Uri.parse("https://powlink.io/news?entw=basic-3"));
        EMMALinkController.handleLink(app, Uri.parse("https://elsewhere.example.com/x?entw=nobody"));
        await("the basic click", () -> events("emma_auto_event").stream().anyMatch(e -> attributes(e).has("e_attribution_type")
                && attributes(e).get("e_attribution_type").getAsString().equals("e_click_basic")));
        assertEquals(2, events("emma_auto_event").stream().filter(e -> attributes(e).has("e_attribution_type")).count());

        // A login after the clicks carries the attribution: the first entry of its
        // e_attribution_ecid list has the hash camp-7, the engagement link's ecid.
        controller.getUserController().loginUser("cust-1", "one@example.com", null);
        await("the login", () -> onlyUser().getAsJsonArray("logins").size() == 1);
        JsonObject login = onlyUser().getAsJsonArray("logins").get(0).getAsJsonObject();
        JsonArray ecids = login.getAsJsonObject("attributes").getAsJsonArray("e_attribution_ecid");
        assertEquals("camp-7", ecids.get(0).getAsJsonObject().get("hash").getAsString());

        EMMAOrderController orders = controller.getOrderController();
        // An order for 10 EUR with no customer id is started and tracked. It carries the same
        // camp-7 attribution as the login.
        orders.startOrder("order-1", null, 10f, "EUR", "", Collections.emptyMap());
        orders.trackOrder();
        await("the order", () -> backend.state().getAsJsonObject("orders").has("order-1"));
        JsonObject order = backend.state().getAsJsonObject("orders").getAsJsonObject("order-1");
        assertEquals("camp-7", order.getAsJsonObject("attributes").getAsJsonArray("e_attribution_ecid").get(0).getAsJsonObject().get("hash").getAsString());
    }

    @Test
    public void shortLinkIsResolvedByTheBackEndAndHandledAsADeepLink() throws Exception {
        startedSession();
        declareDeepLinkActivity();
        // The back end maps the short code abc123 to a full powlink URL, which it returns when the
        // short link is resolved.
        backend.setShortLink("abc123", "https://powlink.io/summer?entw=short-9");

        // A pwlnk.io link whose path starts with ~ is resolved through a stu/resolve request sent
        // with domain pwlnk.io. The activity therefore opens with the resolved URL, not the short
        // one, and the click carries the resolved link's ecid, short-9.
        EMMALinkController.handleLink(app, Uri.parse("https://pwlnk.io/~abc123?utm=1"));

        // Resolution needs a back-end round trip, so the activity is waited for here, unlike in
        // the direct-link test.
        await("the deep link activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://powlink.io/summer?entw=short-9", opened.getDataString());
        await("the basic click", () -> events("emma_auto_event").stream().anyMatch(e -> attributes(e).has("e_ecid")
                && attributes(e).get("e_ecid").getAsString().equals("short-9")));
        JsonObject resolve = requests("stu/resolve").get(0).getAsJsonObject("content").getAsJsonObject("params");
        assertEquals("pwlnk.io", resolve.get("domain").getAsString());
    }

    @Test
    public void linkActionsRunBeforeTheLinkOpens() {
        startedSession();

        // The link lists actions event,unknown and values promo_seen,1. The test expects an event
        // named promo_seen, and the link still opens, although the second action is not one the
        // SDK acts on.
        new EMMALinkController(app).execute("myapp://home?pwlact=event,unknown&pwlval=promo_seen,1");

        // The link is opened as a plain ACTION_VIEW intent with the action parameters still in its
        // URL.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("myapp://home?pwlact=event,unknown&pwlval=promo_seen,1", view.getDataString());
        await("the action's event", () -> events("promo_seen").size() == 1);
    }

    @Test
    public void orderIsTrackedWithItsProductsAndCancelled() {
        EMMAController controller = startedSession();
        EMMAOrderController orders = controller.getOrderController();

        // Tracking before any order is started sends nothing: only one addpurchase request is
        // counted below.
        orders.trackOrder();
        // The order price, 35.5, is kept as given. The products add up to 1 × 30 + 3 × 1.5 = 34.5,
        // and the stored price is still asserted to be 35.5.
        orders.startOrder("order-9", "cust-9", 35.5f, "USD", "", Collections.emptyMap());
        orders.addProduct("sku-1", "Shoes", 1f, 30f, Collections.emptyMap());
        orders.addProduct("sku-2", "Socks", 3f, 1.5f, Collections.emptyMap());
        orders.trackOrder();

        await("the order", () -> backend.state().getAsJsonObject("orders").has("order-9"));
        assertEquals(1, requests("addpurchase").size());
        JsonObject order = backend.state().getAsJsonObject("orders").getAsJsonObject("order-9");
        assertEquals("cust-9", order.get("customerid").getAsString());
        assertEquals("USD", order.get("emma_currency_code").getAsString());
        assertEquals(35.5, order.get("price").getAsDouble(), 0.0);
        // Products keep the order in which they were added, so index 1 is the socks line with
        // quantity 3 and unit price 1.5.
        JsonObject socks = order.getAsJsonArray("products").get(1).getAsJsonObject();
        assertEquals("sku-2", socks.get("product_id").getAsString());
        assertEquals("Socks", socks.get("product_name").getAsString());
        assertEquals(3.0, socks.get("quantity").getAsDouble(), 0.0);
        assertEquals(1.5, socks.get("price").getAsDouble(), 0.0);

        // The customer id is set to match the order's before the cancel, which is expected to set
        // cancelled on the stored order.
        controller.getUserController().setCustomerId("cust-9");
        orders.cancelOrder("order-9");
        await("the cancel", () -> backend.state().getAsJsonObject("orders").getAsJsonObject("order-9").get("cancelled").getAsBoolean());
    }

    @Test
    public void testReferrerIsStoredSentOnceAndGoesIntoTheInstallEvent() {
        // A configuration is saved and a controller created without a session, so the referrer is
        // stored before any session exists.
        EMMAConfig.saveConfig(app, configuration(API_KEY).build());
        EMMAController controller = new EMMAController(app);
        // A raw referrer string with five utm pairs and a bare "flag" that has no value.
        controller.getReferrerController().testReferrer("utm_source=google&utm_medium=cpc&utm_campaign=spring&utm_term=shoes&utm_content=ad1&flag");
        // The referrer is parsed and kept in shared preferences; the test waits for its utm_medium
        // key to appear there.
        await("the stored referrer", () -> app.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).contains("utm_medium"));

        // Starting the session now produces the install event, which carries the stored
        // utm_campaign, and an attribution of type google_referrer_api whose data keys have the
        // emma_ prefix, such as emma_utm_term.
        controller.startSession();

        await("the install event", () -> events("emma_auto_event").size() == 1);
        JsonObject install = attributes(events("emma_auto_event").get(0));
        assertEquals("e_install_event", install.get("e_auto_event_type").getAsString());
        assertEquals("spring", install.get("utm_campaign").getAsString());
        await("the attribution", () -> onlyUser().has("referral"));
        JsonObject referral = onlyUser().getAsJsonObject("referral");
        assertEquals("google_referrer_api", referral.get("type").getAsString());
        assertEquals("shoes", referral.getAsJsonObject("data").get("emma_utm_term").getAsString());
        await("the attribution marked sent", () -> controller.getDataController().isInstallAttributionSent());

        // A second referrer connection after the attribution is marked sent must not send it
        // again: after waiting 4.5 s there is still one attribution/add request.
        controller.getReferrerController().startInstallReferrerConnection();
        sleep(4500);
        await("nothing more", () -> true);
        assertEquals(1, requests("attribution/add").size());

        // A cached referrer wrapper with a null referrer makes getCurrentReferrerParams throw
        // NoReferrerFoundException instead of returning parameters.
        controller.getReferrerController().setCurrentReferrerOnCache(new ReferrerDetailsWrapper(null, 0, 0));
        assertThrows(NoReferrerFoundException.class, () -> controller.getReferrerController().getCurrentReferrerParams());
    }

    @Test
    public void sessionStartAsksForTheInstallReferrer() {
        // With no referrer client for this device, the session start only logs that none is
        // compatible.
        startedSession();
        assertTrue(logged("There is no compatible install referrer for this device. Check dependencies."));

        // Installing a package named com.huawei.hwid makes the next session start take the Huawei
        // referrer path. Its client answers with error code 1, no referral is recorded, and events
        // are still tracked afterwards.
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        shadowOf(app.getPackageManager()).installPackage(hmsCore);
        startedSession();
        await("the Huawei client's answer", () -> logged("Install referrer response error with code 1"));
        assertFalse(onlyUser().has("referral"));
        EMMA.getInstance().trackEvent(new EMMAEventRequest("after_referrer"));
        await("the session going on", () -> events("after_referrer").size() == 1);
    }
}
