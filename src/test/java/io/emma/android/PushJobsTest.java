/*
 * Tests push handling under Robolectric: tokens arriving from the FCM and HMS services,
 * startPushSystem on each platform, unregistering, and turning received payloads into
 * notifications. It also covers opening notifications through EMMAInternalPushActivity, rich-push
 * URLs checked against a whitelist, the notification permission, and syncing push state to a web
 * page through cookies. The helpers chain these steps: options() builds the push options,
 * awaitSavedOptions waits for them to be written, receive delivers a payload to a fresh FCM
 * service, and showPush and openPush combine start, receive and tap. Both showing helpers wait for
 * saved options before delivering a message, and openPush swallows the activity that the internal
 * push activity starts. Effects are read from the test back end's user record, from the shadow
 * notification manager and from started intents.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMASecurityController;
import io.emma.android.enums.EMMAPushType;
import io.emma.android.interfaces.EMMANotificationInterface;
import com.huawei.hms.aaid.HmsInstanceId;

import io.emma.android.interfaces.EMMAPushTokenInterface;
import io.emma.android.model.EMMAPushCampaign;
import io.emma.android.model.EMMAPushOptions;
import io.emma.android.push.EMMAFcmMessagingService;
import io.emma.android.push.EMMAHmsMessagingService;

public class PushJobsTest extends SdkTestBase {

    /**
     * Registered as the current activity so that the SDK can hand it each new token; it keeps them
     * in arrival order.
     */
    public static class TokenActivity extends Activity implements EMMAPushTokenInterface {
        final List<String> tokens = new ArrayList<>();

        @Override
        public void onReceived(String token) {
            tokens.add(token);
        }
    }

    @Test
    public void newTokensReachTheBackEndAndTheActivity() {
        EMMAController controller = startedSession();
        TokenActivity activity = Robolectric.buildActivity(TokenActivity.class).setup().get();
        controller.setCurrentActivity(activity);
        // The token is requested before either service reports one, so both later tokens also
        // reach the activity.
        controller.getPushController().getPushToken();

        // An FCM token is stored on the user with token_type "1". The HMS token that follows
        // replaces it and sets token_type "2".
        Robolectric.setupService(EMMAFcmMessagingService.class).onNewToken("fcm-token");
        await("the FCM token", () -> onlyUser().has("token"));
        assertEquals("fcm-token", onlyUser().get("token").getAsString());
        assertEquals("1", onlyUser().get("token_type").getAsString());

        Robolectric.setupService(EMMAHmsMessagingService.class).onNewToken("hms-token");
        await("the HMS token", () -> onlyUser().get("token").getAsString().equals("hms-token"));
        assertEquals("2", onlyUser().get("token_type").getAsString());
        assertEquals(List.of("fcm-token", "hms-token"), activity.tokens);
    }

    private static EMMAPushOptions options() {
        // Every push test opens OpenedActivity from a notification and uses this small icon, which
        // the notification test checks.
        return new EMMAPushOptions.Builder(OpenedActivity.class, android.R.drawable.stat_notify_chat).build();
    }

    public static class OpenedActivity extends Activity {
    }

    @Test
    public void startPushSystemGetsAnHmsTokenWhereHmsIsPresent() {
        EMMAController controller = startedSession();
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        // A package named com.huawei.hwid makes startPushSystem fetch its token from HMS. The
        // stored token must equal what HmsInstanceId returns for the same arguments, with
        // token_type "2".
        shadowOf(app.getPackageManager()).installPackage(hmsCore);

        controller.getPushController().startPushSystem(options());

        await("the HMS token", () -> onlyUser().has("token"));
        assertEquals("2", onlyUser().get("token_type").getAsString());
        assertEquals(HmsInstanceId.getInstance(app).getToken("104567890", "HCM"), onlyUser().get("token").getAsString());
        // The options are written on another thread, so they are read back only after the saved
        // file is whole.
        awaitSavedOptions();
        assertEquals(OpenedActivity.class, controller.getDataController().getPushOptions().getActivityToOpen());
    }

    @Test
    public void startPushSystemOnFcmStopsWhereFirebaseIsNotConfigured() {
        EMMAController controller = startedSession();

        controller.getPushController().startPushSystem(options());

        // The log is read right after startPushSystem, without waiting, so the FCM failure is
        // logged within the call. Its throwable names the uninitialised FirebaseApp.
        ShadowLog.LogItem stop = ShadowLog.getLogsForTag("eMMa").stream()
                .filter(log -> log.msg.equals("Error obtaining push token FCM")).findFirst().get();
        assertTrue(stop.throwable.getMessage(), stop.throwable.getMessage().contains("FirebaseApp is not initialized"));
        // After 1.5 s and an await, the user still has no token, so the failed start sends none.
        sleep(1500);
        await("nothing", () -> true);
        assertTrue(!onlyUser().has("token"));
    }

    @Test
    public void unregisterDeletesTheRegisteredToken() {
        EMMAController controller = startedSession();
        // The registered token is old-token. The empty token that arrives afterwards is not what
        // gets deleted: the deletetoken request names old-token, and the user then has no token.
        controller.getPushController().sendTokenToServer("old-token", EMMAPushType.FCM);
        await("the token", () -> onlyUser().has("token"));
        Robolectric.setupService(EMMAFcmMessagingService.class).onNewToken("");

        controller.getPushController().unregisterPush(app);

        await("the deleted token", () -> requests("deletetoken").size() == 1 && !onlyUser().has("token"));
        assertEquals("old-token", requests("deletetoken").get(0).getAsJsonObject("content").get("token").getAsString());
    }

    /**
     * Waits until the options that startPushSystem writes on its own thread are whole. The SDK's
     * load deletes a file that it can't read yet, so the wait reads the file without it.
     */
    private void awaitSavedOptions() {
        // The file name must match the one that startPushSystem writes in the app's files
        // directory.
        File saved = new File(app.getFilesDir(), "EMMA_push_options");
        await("the saved options", () -> {
            // readObject returns only once the whole object has been written. A missing file or a
            // truncated stream throws, and any exception counts as not yet.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
                return in.readObject() instanceof EMMAPushOptions;
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    /**
     * Takes alternating keys and values; for example, payload("id", "7", "message", "Hi") gives
     * {id=7, message=Hi}. A repeated key keeps its last value, and an odd number of arguments
     * throws at pairs[i + 1].
     */
    private static Map<String, String> payload(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /**
     * A new service instance is set up for each message, so no state carries over between
     * deliveries in the service object.
     */
    private static void receive(Map<String, String> data) {
        Robolectric.setupService(EMMAFcmMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
    }

    /**
     * Starts the push system and waits for the saved options before delivering, so the
     * notification can use them. The payload has the eMMa key, id 123, a URL, JSON params and one
     * button b1.
     */
    private Notification showPush(EMMAController controller) {
        controller.getPushController().startPushSystem(options());
        awaitSavedOptions();
        receive(payload("eMMa", "1", "id", "123", "title", "Sale", "message", "Half price today",
                "url", "https://shop.example.com/sale", "params", "{\"promo\":\"spring\"}",
                "buttons", "[{\"id\":\"b1\",\"text\":\"Buy\",\"act\":\"https://shop.example.com/buy\"}]"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, so this must be called when none is posted yet.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void payloadWithTheSdkKeyPostsANotificationAndOthersDoNot() {
        EMMAController controller = startedSession();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A payload without the eMMa key is ignored: no notification is posted.
        receive(payload("message", "Not ours", "id", "7"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        Notification notification = showPush(controller);

        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.stat_notify_chat, notification.getSmallIcon().getResId());
        assertEquals(1, notification.actions.length);
        assertEquals("Buy", notification.actions[0].title.toString());
        // Tapping the body goes to EMMAInternalPushActivity, not straight to the activity named in
        // the options.
        assertEquals(EMMAInternalPushActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A keep-alive payload with the eMMa key sends an emma_im_alive event.
        receive(payload("eMMa", "1", "keep-alive", "1"));
        await("the keep-alive event", () -> events("emma_im_alive").size() == 1);
    }

    public static class PushActivity extends Activity implements EMMANotificationInterface {
        final List<EMMAPushCampaign> opened = new ArrayList<>();

        @Override
        public void onPushOpen(EMMAPushCampaign campaign) {
            opened.add(campaign);
        }
    }

    @Test
    public void openingANotificationMarksItSeenAndTellsTheActivityOnce() throws Exception {
        EMMAController controller = startedSession();
        Notification notification = showPush(controller);

        // Firing the button's action starts the internal push activity. Building that activity
        // with the fired intent makes it start OpenedActivity and record a push open with pushId
        // 123 and actionId b1.
        notification.actions[0].actionIntent.send();
        Intent fired = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(EMMAInternalPushActivity.class, fired).setup();

        assertEquals(OpenedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        await("the push open", () -> onlyUser().getAsJsonArray("pushOpens").size() == 1);
        JsonObject open = onlyUser().getAsJsonArray("pushOpens").get(0).getAsJsonObject();
        assertEquals("123", open.get("pushId").getAsString());
        assertEquals("b1", open.get("actionId").getAsString());

        PushActivity activity = Robolectric.buildActivity(PushActivity.class).setup().get();
        controller.setCurrentActivity(activity);
        // Handing the activity's intent to onNewNotification and then asking for the notification
        // info calls onPushOpen exactly once. The campaign URL is the button's act, .../buy, not
        // the push's own url, .../sale.
        controller.getPushController().onNewNotification(activity.getIntent(), false);
        controller.getPushController().getNotificationInfo();
        assertEquals(1, activity.opened.size());
        EMMAPushCampaign campaign = activity.opened.get(0);
        assertEquals(123, (int) campaign.getCampaignID());
        assertEquals("Half price today", campaign.getMessage());
        assertEquals("https://shop.example.com/buy", campaign.getCampaignUrl());
        assertEquals("spring", campaign.getParams().get("promo"));
    }

    /**
     * Receives a push with this URL and opens it from its body, as a tap would.
     */
    private void openPush(EMMAController controller, String id, String url) throws Exception {
        // The push system is started only once, so repeated calls within a test reuse the saved
        // options.
        if (controller.getDataController().getPushOptions() == null) {
            controller.getPushController().startPushSystem(options());
            awaitSavedOptions();
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications makes index 0 below the one just received.
        manager.cancelAll();
        receive(payload("eMMa", "1", "id", id, "message", "Look", "url", url));
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Robolectric.buildActivity(EMMAInternalPushActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Drops the activity that the internal push activity starts, so the test's next read sees
        // only what onNewNotification starts.
        shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void richPushOpensWhitelistedPagesAndHandsOtherLinksOn() throws Exception {
        EMMAController controller = startedSession();
        Activity activity = Robolectric.buildActivity(PushActivity.class).setup().get();
        controller.setCurrentActivity(activity);
        EMMASecurityController.getInstance().setWhitelist(List.of("https://shop.example.com", "myapp://"));

        // A whitelisted https URL opens in EMMAWebViewActivity, whose WebView loads that exact
        // URL.
        openPush(controller, "201", "https://shop.example.com/sale");
        controller.getPushController().onNewNotification(activity.getIntent(), true);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(EMMAWebViewActivity.class.getName(), page.getComponent().getClassName());
        EMMAWebViewActivity webView = Robolectric.buildActivity(EMMAWebViewActivity.class, page).setup().get();
        WebView shown = webView.findViewById(R.id.emma_webview);
        assertEquals("https://shop.example.com/sale", shadowOf(shown).getLastLoadedUrl());

        // A URL outside the whitelist starts nothing.
        openPush(controller, "202", "https://elsewhere.example.org/");
        controller.getPushController().onNewNotification(activity.getIntent(), true);
        assertNull(shadowOf(app).getNextStartedActivity());
        openPush(controller, "204", "https://shop.example.community/");
        controller.getPushController().onNewNotification(activity.getIntent(), true);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A whitelisted custom-scheme link is handed on as an ACTION_VIEW intent marked with
        // from_emma_sdk.
        openPush(controller, "203", "myapp://product/7");
        controller.getPushController().onNewNotification(activity.getIntent(), true);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("myapp://product/7", link.getDataString());
        assertTrue(link.getBooleanExtra("from_emma_sdk", false));
    }

    @Test
    public void pushPermissionIsAskedAndTheAnswerReported() {
        EMMAController controller = startedSession();
        ActivityController<PushActivity> host = Robolectric.buildActivity(PushActivity.class).setup();
        Answers callback = new Answers();

        // The first request is denied while the host is paused. The second, asked again on the
        // same callback, is granted, and each answer follows its own waiting entry.
        controller.getPushController().checkPushNotificationPermission(callback);
        host.pause();
        answerPermission(host.get(), Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_DENIED);
        host.resume();
        controller.getPushController().checkPushNotificationPermission(callback);
        answerPermission(host.get(), Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);

        String permission = Manifest.permission.POST_NOTIFICATIONS;
        assertEquals(List.of("waiting " + permission, "denied " + permission, "waiting " + permission, "granted " + permission + " true"), callback.heard);
    }

    @Test
    public void webSyncSetsTheCookiesAndClearsThePushId() throws Exception {
        EMMAController controller = startedSession();
        openPush(controller, "301", "https://shop.example.com/");
        // Opening the push stores its id, 301, as the last push id, and the sync waits for that.
        await("the push open", () -> "301".equals(controller.getDataController().getLastPushId()));

        // The sync sets cookies for the given URL: emma_udid with the device's UDID and
        // push_id=301. It then clears the stored push id to the empty string, so the id goes to
        // the web only once.
        controller.getPushController().syncWithSDKWeb("https://web.example.com");

        String cookies = CookieManager.getInstance().getCookie("https://web.example.com");
        assertTrue(cookies, cookies.contains("emma_udid=" + controller.getDataController().getUDID()));
        assertTrue(cookies, cookies.contains("push_id=301"));
        assertEquals("", controller.getDataController().getLastPushId());
    }
}
