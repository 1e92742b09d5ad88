/*
 * Exercises the SDK's user controller against the back end: login and register, extra info as
 * tags, the customer id, reset and install attribution. Each test begins from startedSession, so
 * the server already holds one user with an internal id. Tests await changes to that user and read
 * them back through onlyUser. A small activity records user-id callbacks, and a helper builds
 * string maps from alternating keys and values.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.emma.android.controllers.EMMAController;
import io.emma.android.interfaces.EMMAUserInfoInterface;
import io.emma.android.model.EMMAEventRequest;
import io.emma.android.model.EMMAInstallAttribution;

public class UserJobsTest extends SdkTestBase {

    /**
     * Records each id passed to OnGetUserID and ignores user info, so a test can check which id
     * the SDK delivered.
     */
    public static class UserActivity extends Activity implements EMMAUserInfoInterface {
        final List<Integer> ids = new ArrayList<>();

        @Override
        public void OnGetUserID(int id) {
            ids.add(id);
        }

        @Override
        public void OnGetUserInfo(JSONObject userInfo) {
        }
    }

    /**
     * Arguments are read two at a time as key then value. An odd count throws on the last key, and
     * a repeated key keeps its last value.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void loginAndRegisterLinkTheCustomerToTheDevice() {
        EMMAController controller = startedSession();

        controller.getUserController().loginUser("cust-1", "one@example.com", null);
        await("the login", () -> onlyUser().getAsJsonArray("logins").size() == 1);
        controller.getUserController().registerUser("cust-2", "two@example.com", null);
        await("the register", () -> onlyUser().getAsJsonArray("logins").size() == 2);
        // A login with a null customer id must change nothing: logins stay at 2 and the customer
        // stays cust-2.
        controller.getUserController().loginUser(null, "nobody@example.com", null);

        JsonObject user = onlyUser();
        // Logins are kept in call order, the first named "firstlogin" and the register
        // "newregister". The user then keeps the register's customer id and email.
        assertEquals("firstlogin", user.getAsJsonArray("logins").get(0).getAsJsonObject().get("operation").getAsString());
        assertEquals("newregister", user.getAsJsonArray("logins").get(1).getAsJsonObject().get("operation").getAsString());
        assertEquals("cust-2", user.get("customerid").getAsString());
        assertEquals("two@example.com", user.get("email").getAsString());

        EMMA.getInstance().trackEvent(new EMMAEventRequest("after_register"));
        await("the event", () -> events("after_register").size() == 1);
        // Events sent later carry the latest customer id.
        assertEquals("cust-2", events("after_register").get(0).get("customerid").getAsString());
        assertEquals(2, onlyUser().getAsJsonArray("logins").size());

        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        // The activity receives the user id through checkDelegateMethods without any await, so the
        // assertion can follow at once.
        controller.setCurrentActivity(activity);
        controller.checkDelegateMethods();
        assertEquals(onlyUser().get("eid").getAsInt(), (int) activity.ids.get(0));
    }

    @Test
    public void extraUserInfoBecomesTagsUnlessAKeyIsReserved() {
        EMMAController controller = startedSession();

        // Both entries become tags on the server, so the tags object reaches size 2.
        controller.getUserController().trackExtraUserInfo(map("plan", "gold", "level", "3"));
        await("the tags", () -> onlyUser().getAsJsonObject("tags").size() == 2);
        assertEquals("gold", onlyUser().getAsJsonObject("tags").get("plan").getAsString());

        int updates = requests("updateuser").size();
        // This map carries the reserved key "email". Only one more user update arrives for both
        // calls, the one for setCustomerId, and plan keeps "gold".
        controller.getUserController().trackExtraUserInfo(map("plan", "silver", "email", "x@example.com"));
        controller.getUserController().setCustomerId("cust-9");
        await("the customer id", () -> onlyUser().has("customerid"));
        assertEquals("cust-9", onlyUser().get("customerid").getAsString());
        assertEquals(updates + 1, requests("updateuser").size());
        assertEquals("gold", onlyUser().getAsJsonObject("tags").get("plan").getAsString());
    }

    @Test
    public void loginMadeBeforeTheDeviceIdIsKnownIsSentOnceItIs() {
        EMMAController controller = startedSession();
        SharedPreferences preferences = app.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        String udid = controller.getDataController().getUDID();
        // Removing the stored advertising id leaves the SDK without a device id while the login is
        // made.
        preferences.edit().remove("eMMa_GoogleAID").commit();

        controller.getUserController().loginUser("cust-1", "one@example.com", null);
        // The first restart runs while the id is still missing. The second runs after it is
        // restored, and only then does the login reach the server, once.
        controller.getWebServiceController().restartFailed(app);
        preferences.edit().putString("eMMa_GoogleAID", udid).commit();
        controller.getWebServiceController().restartFailed(app);

        await("the login", () -> onlyUser().getAsJsonArray("logins").size() == 1);
        assertEquals("cust-1", onlyUser().get("customerid").getAsString());
    }

    @Test
    public void resetUnlinksTheCustomerEmailAndTags() {
        EMMAController controller = startedSession();
        // Tags given with the login are stored on the user alongside the email.
        controller.getUserController().loginUser("cust-1", "one@example.com", map("plan", "gold"));
        await("the login and its tags", () -> onlyUser().has("email") && onlyUser().getAsJsonObject("tags").has("plan"));

        controller.getUserController().resetUser();

        // After the reset request the user has no customer id, no email and an empty tags object.
        await("the reset", () -> requests("user/reset").size() == 1);
        JsonObject user = onlyUser();
        assertFalse(user.has("customerid"));
        assertFalse(user.has("email"));
        assertEquals(0, user.getAsJsonObject("tags").size());
    }

    @Test
    public void installAttributionComesFromTheBackEndAndACampaignIsKept() {
        EMMAController controller = startedSession();
        List<EMMAInstallAttribution> heard = new ArrayList<>();

        // With no campaign linked yet, the server answers "organic" and the campaign is null.
        controller.getUserController().getInstallAttributionInfo(heard::add);
        await("the organic answer", () -> heard.size() == 1);
        assertEquals("organic", heard.get(0).getStatus());
        assertNull(heard.get(0).getCampaign());

        JsonObject campaign = new JsonObject();
        campaign.addProperty("id", 42);
        campaign.addProperty("name", "Spring sale");
        // The server links this campaign to the device's UDID, so the next request answers
        // "campaign" with id 42 and its name.
        backend.attribute(controller.getDataController().getUDID(), campaign);
        controller.getUserController().getInstallAttributionInfo(heard::add);
        await("the campaign answer", () -> heard.size() == 2);
        assertEquals("campaign", heard.get(1).getStatus());
        assertEquals(42, heard.get(1).getCampaign().getId());
        assertEquals("Spring sale", heard.get(1).getCampaign().getName());

        // The third answer arrives without any await and the server still saw only two attribution
        // requests, so the kept campaign is returned without asking again.
        controller.getUserController().getInstallAttributionInfo(heard::add);
        assertEquals(3, heard.size());
        assertEquals(42, heard.get(2).getCampaign().getId());
        assertEquals(2, requests("user/attribution_info").size());
    }
}
