/*
 * One order line, fixed at construction and turned into a map for the order payload.
 */
package io.emma.android.model.internal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One product line of an order.
 */
public class EMMAProduct {
    private final String productId;
    private final String productName;
    private final float quantity;
    private final float price;
    private final Map<String, String> extras;

    public EMMAProduct(String productId, String productName, float quantity, float price, Map<String, String> extras) {
        this.productId = productId;
        this.productName = productName;
        this.quantity = quantity;
        this.price = price;
        // The map is kept by reference, so the caller's later changes to it show up in each later
        // toMap.
        this.extras = extras;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("product_id", productId);
        map.put("product_name", productName);
        // The floats are boxed as Float, so quantity 2 and price 9.5 come out as 2.0 and 9.5.
        map.put("quantity", quantity);
        map.put("price", price);
        // Without extras the key is absent; with them the map is copied into a JSONObject, so
        // {color=red} becomes the nested object {"color":"red"}.
        if (extras != null) {
            map.put("extras", new JSONObject(extras));
        }
        return map;
    }
}
