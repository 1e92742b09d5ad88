/*
 * Turns a server in-app payload into an EMMAInAppResponse by its shape: a bare number becomes a
 * valid-redeems count, a JSON array becomes a coupon list, and anything else is mapped field by
 * field.
 */
package io.emma.android.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import io.emma.android.model.EMMACoupon;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.utils.EMMAUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class InAppResponseAdapter implements JsonDeserializer<EMMAInAppResponse> {

   @Override
   public EMMAInAppResponse deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context)
         {
      // prepare the string
      String dataString = jsonElement.toString().replace("\"", "");
      // coupon objects + array
      Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

      /**
       * Verifiy if is a number the data received from server
       */
      if (EMMAUtils.isNumeric(dataString)) {
         // Quotes were stripped above, so both 5 and "5" give dataString 5 and arrive here as a
         // count of valid redeems.
         EMMAInAppResponse response = new EMMAInAppResponse();
         response.validRedeems = Integer.valueOf(dataString);
         response.type = "coupon";
         response.action = "validredeems";
         return response;
      }

      // coupons as array 'cauz they are parsed in diferent way
      if (jsonElement instanceof JsonArray) {
         JsonArray couponsArray = (JsonArray) jsonElement;
         Iterator<JsonElement> couponsIterator = couponsArray.iterator();
         List<EMMACoupon> coupons = new ArrayList<EMMACoupon>();
         while (couponsIterator.hasNext()) {
            JsonElement coupon = couponsIterator.next();
            // Each element is mapped with the date-formatted Gson, so coupon dates must match
            // year-month-day hour:minute:second.
            coupons.add(gson.fromJson(coupon, EMMACoupon.class));
         }
         EMMAInAppResponse inAppResponse = new EMMAInAppResponse();
         inAppResponse.coupons = coupons;
         inAppResponse.type = "coupon";
         return inAppResponse;
      }
      // The local Gson has no adapter registered for EMMAInAppResponse, so this maps fields
      // reflectively instead of calling back into this method.
      return gson.fromJson(jsonElement, EMMAInAppResponse.class);
   }
}
