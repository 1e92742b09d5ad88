package io.emma.android.net;

import com.google.gson.f_2;
import com.google.gson.g_2;
import com.google.gson.i_2;
import com.google.gson.j_2;
import com.google.gson.k_2;
import com.google.gson.l_2;

import io.emma.android.model.EMMACoupon;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.utils.EMMAUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class InAppResponseAdapter implements k_2<EMMAInAppResponse> {

   @Override
   public EMMAInAppResponse deserialize(l_2 jsonElement, Type typeOfT, j_2 context)
         {
      // prepare the string
      String dataString = jsonElement.toString().replace("\"", "");
      // coupon objects + array
      f_2 gson = new g_2().d("yyyy-MM-dd hh:mm:ss").b();

      /**
       * Verifiy if is a number the data received from server
       */
      if (EMMAUtils.isNumeric(dataString)) {
         EMMAInAppResponse response = new EMMAInAppResponse();
         response.validRedeems = Integer.valueOf(dataString);
         return response;
      }

      // coupons as array 'cauz they are parsed in diferent way
      if (jsonElement instanceof i_2) {
         i_2 couponsArray = (i_2) jsonElement;
         Iterator<l_2> couponsIterator = couponsArray.iterator();
         List<EMMACoupon> coupons = new ArrayList<EMMACoupon>();
         while (couponsIterator.hasNext()) {
            l_2 coupon = couponsIterator.next();
            coupons.add(gson.g(coupon, EMMACoupon.class));
         }
         EMMAInAppResponse inAppResponse = new EMMAInAppResponse();
         inAppResponse.coupons = coupons;
         inAppResponse.type = "coupon";
         return inAppResponse;
      }
      return gson.g(jsonElement, EMMAInAppResponse.class);
   }
}
