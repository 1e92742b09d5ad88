package io.emma.android.model.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains all the necessary steps for a confirmed order, and it stores information about it,
 * EId, price, currency, coupon, attributes and produts
 * <p>
 */
public class EMMAOrder {
    private String orderId;
    private String customerId;
    private String totalPrice;
    private String currency;
    private String coupon;
    private Map<String, String> extras;
    private ArrayList<EMMAProduct> products;

    public EMMAOrder(String eid, String customerId, float price, String currency, String coupon, Map<String, String> attributes) {
        this.orderId = eid;

        this.customerId = customerId;
        // The price is stored as Float text, so 10 becomes "10.0" and large values can come out in
        // exponent form such as "1.0E7".
        this.totalPrice = Float.toString(price);
        this.coupon = coupon;
        this.extras = attributes;

        this.currency = currency;
        // A null currency defaults to "EUR"; setCurrency accepts null and can undo this default.
        if (currency == null) {
            this.currency = "EUR";
        }

        this.products = new ArrayList<>();
    }

    /**
     * This method adds a product to the Order
     *
     * @param token      String of the EMMAProduct
     * @param name       String name of the EMMAProduct
     * @param quantity   Quantity of the purchased EMMAProduct
     * @param price      Price of the EMMAProduct
     * @param attributes Map associated with the EMMAProduct.
     */
    public void addProduct(String token, String name, float quantity, float price, Map<String, String> attributes) {
        EMMAProduct product = new EMMAProduct(token, name, quantity, price, attributes);
        this.products.add(product);
    }

    /**
     * Set currency for total and product prices (it must follow the ISO 4217 format)
     *
     * @param newCurrency Currency code following ISO 4217 format
     */
    public void setCurrency(String newCurrency) {
        this.currency = newCurrency;
    }

    public Map<String, Object> toMap() {
        ArrayList<JSONObject> prodMapList = new ArrayList<>();

        for (EMMAProduct prod : products) {
            JSONObject prodMap = new JSONObject(prod.toMap());
            prodMapList.add(prodMap);
        }

        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("orderid", this.orderId);

        if (customerId != null) {
            orderMap.put("customerid", customerId);
        }

        orderMap.put("price", totalPrice);
        orderMap.put("emma_currency_code", currency);
        // Products are always sent, as an empty JSON array when none were added.
        orderMap.put("products", new JSONArray(prodMapList));

        if (coupon != null) {
            // The key is spelled "cupon" and must match what the server expects.
            orderMap.put("cupon", coupon);
        }

        if (extras != null) {
            orderMap.put("extras", new JSONObject(extras));
        }

        return orderMap;
    }
}
