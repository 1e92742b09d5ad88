package io.emma.android.controllers;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.emma.android.model.internal.EMMAOrder;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages data related to user orders
 */
public class EMMAOrderController extends EMMABaseController {

    private EMMAOrder currentOrder;

    public EMMAOrderController(EMMAController mainController) {
        super(mainController);
    }

    /**
     * Produce the Map representing the information of the product order.
     *
     * @return Map representation of the order object.
     */
    @Nullable
    private Map<String, Object> parseOrderToMap(){
        if (currentOrder == null){
            return null;
        }

        return currentOrder.toMap();
    }

    // PUBLIC METHODS

    /**
     * Starts a new order that has to be sent to EMMA
     * @param orderID: Unique name of the order
     * @param customerID: User identifier, if null the stored user ID is used
     * @param value: Total value of the order
     * @param currency: Order's currency
     * @param note: Note regarding the order
     * @param paymentMethod: Payment method selection
     */
    public void startOrder(@NonNull String orderID,
                           @Nullable String customerID,
                           float value,
                           @NonNull String currency,
                           @NonNull String note,
                           @NonNull Map<String,String> paymentMethod){

        EMMALog.d("Starting order");

        // Starting an order always discards any previous order that was never tracked.
        if (currentOrder != null) {
            EMMALog.d("Emptying previous order");
            currentOrder = null; // Empty order, should not be any left over order
        }

        // With no customer ID given, the stored user ID is used instead. The "Undefined" value
        // means no user is known.
        if (customerID == null){
            String[] userData = getMainController().getDataController().getUserMailAndID();

            if (!userData[1].equals("Undefined")){
                customerID = userData[1];
            }
        }

        // If no customer can be found, no order is created. Later addProduct, setCurrency and
        // trackOrder calls then behave as if no order was started.
        if (customerID != null){
            EMMALog.d("Creating order for customerID:" + customerID);
            currentOrder = new EMMAOrder(orderID,customerID,value,currency,note,paymentMethod);
        }
    }

    /**
     * Add a product to the current order
     * @param itemId: Product identifier
     * @param barCode: optional
     * @param quantity: Quantity of the product within the order
     * @param price: Price of the product
     * @param attributes: custom attributes
     */
    public void addProduct(@NonNull String itemId,
                           @NonNull String barCode,
                           float quantity,
                           float price,
                           @NonNull Map<String,String> attributes){

        String msgError = "Error: Order not started";

        if (currentOrder != null) {
            currentOrder.addProduct(itemId, barCode, quantity, price, attributes);
            // The same variable carries the success message, so exactly one log line is written
            // either way.
            msgError = "Product added. CurrentOrder:" + currentOrder.toMap().toString();
        }

        EMMALog.d(msgError);
    }

    /**
     * Set the currency of the product: eg: EUR, USD...
     * @param currency: Currency of the order
     */
    public void setCurrency(@NonNull String currency){
        if (currentOrder != null) {
            currentOrder.setCurrency(currency);
        } else {
            EMMALog.d("Error: Order not started");
        }
    }

    /**
     * Method to cancel an order
     * @param orderID Unique ID of the order to cancel
     */
    public void cancelOrder(@NonNull String orderID){
        // The cancellation is sent only for a known user; otherwise the call does nothing. It
        // works from the given order ID alone and leaves currentOrder untouched.
        String[] userData = getMainController().getDataController().getUserMailAndID();

        String userID = "Undefined";

        if (!userData[1].equals(userID)){
            userID = userData[1];

            // add the userID + deviceID + orderID + status
            String deviceID = getMainController().getDeviceController().getUDID();
            String device = Build.MODEL != null ? Build.MODEL : "Undefined";
            Map<String,Object> param = getMainController().getWebServiceController().getBaseRequestMap();
            param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID),deviceID);
            param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE),device);
            param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ORDER_ID),orderID);
            param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID),userID);
            param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ESTADO),"1");
            param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMESTAMP),EMMAUtils.getTimeStamp());


            // The internal SDK user ID is added only when one could be loaded.
            if (getMainController().getDataController().loadInternalID()){
                param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID),getMainController().getDataController().getInternalID());
            }

            try {
                JSONObject jsonParam = new JSONObject(param);

                Map<String, String> dictParams = new HashMap<>();
                dictParams.put("apiUser", EMMAConfig.getInstance(getMainController().getApplicationContext()).getApiUser());
                dictParams.put("apiKey", EMMAConfig.getInstance(getMainController().getApplicationContext()).getApiKey());
                dictParams.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UPDATEPURCHASE));
                dictParams.put("json", jsonParam.toString());

                EMMALog.d("Canceling order (ID=7) withParam:" + param.toString());
                // This request uses a final argument of 7, while trackOrder uses 6 for its
                // purchase request.
                getMainController().getWebServiceController().callURL(
                        getMainController().getApplicationContext(),
                        dictParams,
                        1,
                        null,
                        7
                );
            } catch (Exception ex) {
                // Serialization or send errors are only logged; the caller is not told the
                // cancellation failed.
                EMMALog.e(ex);
            }
        }
    }

    /**
     * Method to confirm an order
     */
    public void trackOrder(){
        // Nothing is sent when no order was started. currentOrder is not cleared afterwards, so
        // calling again resends the same order.
        Map<String,Object> param = getMainController().getWebServiceController().getBaseRequestMap();
        Map<String,Object> orderMap = parseOrderToMap();

        if (orderMap != null){
            // The order keys go in first, so any later put with the same key overrides the order's
            // value.
            param.putAll(orderMap);
        }

        String pushID = EMMAPushController.getCurrentNotificationId();

        // The notification ID is sent as a one-element JSON array, not as a plain string.
        if (pushID != null){
            param.put(
                    EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.PUSHID),
                    new JSONArray(Collections.singletonList(pushID))
            );
        }

        String[] userData = getMainController().getDataController().getUserMailAndID();

        if (!userData[1].equals("Undefined")){
            String userID = userData[1];
            param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID),userID);
        }

        // Attribution and device keys are added after the order data and may overwrite keys of the
        // same name.
        getMainController().getAttributionController().addAttributionCampaignIfNeeded(param);

        getMainController().getDeviceController().addDeviceInfoKeys(param);

        if (getMainController().getDataController().loadInternalID()){
            param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID),getMainController().getDataController().getInternalID());
        }

        if (orderMap != null){
            try {
                // If building the JSON or sending fails, the error is logged and no request is
                // made.
                JSONObject jsonParam = new JSONObject(param);

                Map<String, String> dictParams = new HashMap<>();
                dictParams.put("apiUser", EMMAConfig.getInstance(
                        getMainController().getApplicationContext()).getApiUser()
                );
                dictParams.put("apiKey", EMMAConfig.getInstance(
                        getMainController().getApplicationContext()).getApiKey()
                );
                dictParams.put("operation", EMMAKeysController.getInstance().getKey(
                        EMMAKeysController.ServerKey.ADDPURCHASE)
                );
                dictParams.put("json", jsonParam.toString());

                getMainController().getWebServiceController().callURL(
                        getMainController().getApplicationContext(),
                        dictParams,
                        1,
                        null,
                        6
                );

            } catch (Exception ex) {
                EMMALog.e(ex);
            }
        }
    }
}
