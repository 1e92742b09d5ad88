package io.emma.android.net;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMALinkController;
import io.emma.android.controllers.EMMAOperationController;
import io.emma.android.interfaces.EMMAOperationStatusInterface;
import io.emma.android.interfaces.EMMARuleHandler;
import io.emma.android.model.EMMAResponse;
import io.emma.android.model.internal.EMMADevice;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMANativeAdResponse;
import io.emma.android.model.internal.EMMAObservableTransmitObject;
import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.model.internal.EMMAOperationStatusResponse;
import io.emma.android.model.internal.EMMAOperationsResponse;
import io.emma.android.model.internal.EMMARule;
import io.emma.android.model.internal.EMMARuleResponse;
import io.emma.android.model.internal.EMMATransmitObject;
import io.emma.android.utils.EMMALog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

/**
 * Batches transmit objects and sends them on a fixed-rate timer, or at once when an immediate
 * object is queued. The table, cache, executor and timer task are static, so every instance shares
 * one queue and one send schedule.
 */
public class EMMAOperationQueue {

   /**
    * Queue status enumerator
    */
   public enum QueueState {
      WAITING, SENDING, ERROR;
   }

   // key-value cache structure
   private static Map<String, EMMATransmitObject> operationsTable;
   // caches objects while the device has no UUID
   private static List<EMMATransmitObject> operationsCache;
   // Executor for handling other thread
   private static ScheduledExecutorService scheduledExecutor;
   /**
    * Handle of the single periodic send task; only one is scheduled while the shared executor
    * lives.
    */
   private static ScheduledFuture currentOperationTask;
   // current device object
   private EMMADevice device;
   // current active queue state
   private QueueState currentState;
   // controller reference used to reach other modules
   private EMMAController emmaController;
   private final EMMAOperationController operationController;
   private EMMARuleHandler ruleHandler;

   /**
    * Constructor with controller reference to retrieve other modules
    * 
    * @param controller
    *           - An instance of EMMAController
    */
   public EMMAOperationQueue(EMMAController controller) {
      // The device is read once here, so a UUID it gets later decides whether new objects go to
      // the table or to the cache.
      device = controller.getDevice();
      emmaController = controller;

      operationController = new EMMAOperationController(controller);

      // Statics are created only when null, so later instances reuse the existing queue contents
      // instead of dropping them.
      if (operationsCache == null) {
         operationsCache = new CopyOnWriteArrayList<EMMATransmitObject>();
      }

      if (operationsTable == null) {
         operationsTable = Collections.synchronizedMap(new HashMap<String, EMMATransmitObject>());
      }

      // A null executor is a fresh start or follows reset(); any task left from the old executor
      // is cancelled so a new one gets scheduled below.
      if (scheduledExecutor == null) {
         scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
         if (currentOperationTask != null) {
            currentOperationTask.cancel(false);
            currentOperationTask = null;
         }
      }

      // Initial delay 0 makes the first send attempt right away; after that it repeats every
      // getQueueTime() seconds.
      if (currentOperationTask == null) {
         currentOperationTask = scheduledExecutor.scheduleAtFixedRate(processOperationQueue(), 0,
               EMMAConfig.getInstance(controller.getApplicationContext()).getQueueTime(), TimeUnit.SECONDS);
      }

   }

   /**
    * Can queue be executed. Verfies if UUID is retreived, device is not already
    * sending and there are operations to send
    */
   private boolean canExecuteQueue(EMMAOperation operation) {
      // Only one request may be in flight; ERROR and WAITING both allow a new attempt.
      if (currentState == QueueState.SENDING) {
         return false;
      }

      // Without a UUID nothing is sent; objects stay queued until a later tick.
      if (!device.haveUUID()) {
         return false;
      }

      // An empty table means nothing to send, so the state stays unchanged.
      if (operation.operations.isEmpty()) {
         EMMALog.d("Empty operations");
         return false;
      }

      return true;
   }

   /**
    * State managment method. Change current state of the queue and send
    * immediate operations if present and is back to WAITING state
    */
   private void changeQueueState(QueueState state) {
      // Returning to WAITING sends again straight away if an immediate object arrived while the
      // request was in flight, rather than waiting for the next tick.
      currentState = state;
      if (state == QueueState.WAITING) {

         if (isImmediateObjects()) {
            sendOperations();
         }
      }
   }

   /**
    * Collection of EMMATransmit objects to be sent
    */
   private List<EMMATransmitObject> getAllObjects() {
      return Arrays.asList(getObjectsToSend());
   }

   /**
    * Snapshot of the table values, so later additions or removals do not change a batch already
    * built.
    */
   private EMMATransmitObject[] getObjectsToSend() {
      return operationsTable.values().toArray(new EMMATransmitObject[operationsTable.values().size()]);
   }

   /**
    * Operaion to be sent
    */
   private EMMAOperation getOperation() {
      // The batch holds every queued object, not only the immediate ones.
      EMMAOperation operation = new EMMAOperation();
      operation.setOperations(getAllObjects());
      return operation;
   }

   /**
    * Retreive if the queued objects contain an immediate operation
    */
   private boolean isImmediateObjects() {
      boolean imediateOperationFound = false;

      /**
       * Iterate through all objects and verify if they representa a quick action
       */
      for (EMMATransmitObject object : getAllObjects()) {
         if (object.isImmediateOperation()) {
            imediateOperationFound = true;
            break;
         }
      }

      return imediateOperationFound;
   }

   /**
    * Verify if EMMAResponse is backed by an In App Message response
    *
    * @param response
    * @return True in case the response is a valid InApp response, otherwise false
    */
   private boolean isInAppResponse(EMMAResponse response) {
      // Any one of the three in-app shapes counts; the first check wins even when the others are
      // present too.
      if ((response.inAppResponse != null && response.inAppResponse.type != null)) {
         return true;
      }

      if (response.nativeAdResponse != null && response.nativeAdResponse.getCampaignId() != null) {
         return true;
      }

      return response.nativeAdsResponse != null && !response.nativeAdsResponse.isEmpty();
   }

   /**
    * Verify if EMMAOperationStatusResponse is backed by an Install Attribution Info response
    */
   private boolean isInstallAttributionResponse(EMMAOperationStatusResponse statusResponse) {
      // Assumes type and action are non-null; a null type throws here.
      return statusResponse.type.equals("attribution") &&
              statusResponse.action.equals("add");
   }

   /**
    * Verify if EMMAResponse is backed by a rule response
    *
    * @param response
    * @return True in case the response is a valid Rule response, otherwise false
    */
   private boolean isRuleResponse(EMMAResponse response) {
      return response.rule != null && response.rule.type != null;
   }

   /**
    * Inspect the content of field data from server response. Using type and
    * action from the server response we will verify if the data should be sent to
    * the corresponding controller
    * 
    * @param data
    * @param type
    * @param action
    */
   private void notifyDataResponse(JsonElement data, String type, String action) {
      /*
       * user attribution processed from data object
       */
      if (type.equals("user") && action.equals("attribution_info")) {
         // Only object-shaped data is read; arrays and primitives are ignored.
         if (data.isJsonObject()) {
            JsonObject jsonObject = data.getAsJsonObject().getAsJsonObject("attributionInfo");
            if (jsonObject != null) {
               emmaController.getUserController().parseInstallAttributionInfo(jsonObject);
            }
         }

         /*
          * Stu resolver
          */
      } else if (type.equals("stu") && action.equals("resolve")) {
         // A missing url field skips the deeplink silently.
         if (data.isJsonObject()) {
            /**
             * Verify if there is an url field and trigger processing
             */
            JsonElement urlElement = data.getAsJsonObject().get("url");
            if (urlElement != null) {
               String url = urlElement.getAsString();
               EMMALinkController linkController = new EMMALinkController(emmaController.getApplicationContext());
               linkController.processDeeplink(Uri.parse(url));
            }
         }
      }
   }

   /**
    * Redirect the action for an InApp Message request
    *
    * @param requestId
    * @param object
    * @param response
    */
   private void notifyInAppResponse(String requestId, EMMATransmitObject object, EMMAResponse response) {
      onSuccessRequest(object, true);
      emmaController.getCampaignController().treatInAppResponse(response, requestId);
   }

   /**
    * Invoke the corresponding method after processing an Install Attribution Info response
    */
   private void notifyInstallAttributionResponse() {
      emmaController.getReferrerController().applyInstallAttributionAsSent();
   }

   /**
    * Based on backed response will notify the correct controller after the success
    * callback
    * 
    * @param object
    * @param statusResponse
    */
   private void notifyResponse(EMMATransmitObject object, EMMAOperationStatusResponse statusResponse) {
      // The checks run in a fixed order, so a response carrying both a rule and in-app content is
      // handled only as a rule. Only the rule, in-app and fallback branches notify the object's
      // listener of success.
      EMMAResponse response = statusResponse.response;
      /*
       * Retrieve response id to identify request
       */
      String responseId = statusResponse.id;

      // Assumes statusResponse.response is non-null; processSuccessResponse checks this before
      // calling.
      if (isRuleResponse(response)) {
         notifyRuleResponse(object, response.rule);
      } else if (isInAppResponse(response)) {
         notifyInAppResponse(responseId, object, response);
      } else if (response.config != null) {
         parseConfig(response);
      } else if (isInstallAttributionResponse(statusResponse)) {
         notifyInstallAttributionResponse();
      } else if (response.data != null) {
         notifyDataResponse(response.data, statusResponse.type, statusResponse.action);
      } else {
         onSuccessRequest(object, false);
      }

   }

   /**
    * Invoke the corresponding method after processing a ruleResponse
    *
    * @param object
    * @param ruleResponse
    */
   private void notifyRuleResponse(EMMATransmitObject object, EMMARuleResponse ruleResponse) {
      onSuccessRequest(object, true);
      if (ruleHandler != null) {
         EMMARule rule = EMMARule.createFromResponse(ruleResponse);
         if (rule != null) {
            ruleHandler.onRuleReceived(rule);
         }
      }
   }

   /**
    * OnFailed request will retrieve the id for operation object.
    *
    * @param object
    */
   private void onFailedRequest(EMMATransmitObject object) {
      // Listener exceptions are logged and swallowed, so one bad callback cannot stop the queue's
      // response handling.
      try {
         if (object instanceof EMMAObservableTransmitObject) {
            EMMAObservableTransmitObject observableObject = (EMMAObservableTransmitObject) object;
            if (observableObject.getRequestListener() != null) {
               String requestId = observableObject.getCustomId();
               // The custom id, when set, is preferred over the internal id in every listener
               // callback.
               if (requestId == null) {
                  requestId = observableObject.getId();
               }
               observableObject.getRequestListener().onFailed(requestId);
            }
         }
      } catch (Exception e) {
         EMMALog.e(e);
      }
   }

   /**
    * Parse operation transmit objects list and retreive object ids and execute
    * listener
    *
    * @param operation
    */
   private void onFailedRequests(EMMAOperation operation) {
      // A failure may carry no operation; listeners are then not notified.
      if (operation == null) {
         return;
      }

      // One try wraps the whole loop, so an exception from one listener skips the remaining
      // listeners.
      try {
         for (EMMATransmitObject object : operation.operations) {
            if (object instanceof EMMAObservableTransmitObject) {
               EMMAObservableTransmitObject observableObject = (EMMAObservableTransmitObject) object;
               if (observableObject.getRequestListener() != null) {
                  String requestId = observableObject.getCustomId();
                  if (requestId == null) {
                     requestId = observableObject.getId();
                  }
                  observableObject.getRequestListener().onFailed(requestId);
               }
            }
         }
      } catch (Exception e) {
         EMMALog.e(e);
      }
   }

   /**
    * Parse operation transmit objects list and retreive object ids and execute
    * listener
    *
    * @param operation
    */
   private void onStartedRequests(EMMAOperation operation) {
      if (operation == null) {
         return;
      }

      // One try covers the whole loop, so a throwing listener stops the rest from getting
      // onStarted.
      try {
         for (EMMATransmitObject object : operation.operations) {
            if (object instanceof EMMAObservableTransmitObject) {
               EMMAObservableTransmitObject observableObject = (EMMAObservableTransmitObject) object;
               if (observableObject.getRequestListener() != null) {
                  String requestId = observableObject.getCustomId();
                  if (requestId == null) {
                     requestId = observableObject.getId();
                  }
                  observableObject.getRequestListener().onStarted(requestId);
               }
            }
         }
      } catch (Exception e) {
         EMMALog.e(e);
      }
   }

   /**
    * OnSuccess request will retrieve the id for operation object and execute
    * the listener
    *
    * @param object
    * @param hasResponse
    *           - Whether the success carried a response handled by a controller
    */
   private void onSuccessRequest(EMMATransmitObject object, boolean hasResponse) {
      try {
         if (object instanceof EMMAObservableTransmitObject) {
            EMMAObservableTransmitObject observableObject = (EMMAObservableTransmitObject) object;
            if (observableObject.getRequestListener() != null) {

               String requestId = observableObject.getCustomId();
               if (requestId == null) {
                  requestId = observableObject.getId();
               }

               observableObject.getRequestListener().onSuccess(requestId, hasResponse);
            }
         }
      } catch (Exception e) {
         EMMALog.e(e);
      }
   }

   /**
    * Send the config object to the corresponding controller to be processed
    * 
    * @param response
    *           Complete response received from backend
    */
   private void parseConfig(EMMAResponse response) {
      this.emmaController.getEventController().parseScreenEvents(response.config.events);

   }

   /**
    * Handles a failed send. On an SSL handshake error all objects of the
    * operation are removed from the queue. Listeners are notified of the failure.
    * 
    * @param operation
    * @param e
    */
   synchronized private void processErrorResponse(EMMAOperation operation, Throwable e) {
      // ssl error
      // removes all the objects of the operation from the queue
      if (e != null && e instanceof SSLHandshakeException) {
         // After a handshake failure the objects of this batch are dropped, not retried. On other
         // errors they stay queued for the next tick.
         if (operation != null) {
            for (EMMATransmitObject object : operation.operations) {
               setObjectTransmitted(object.getId());
            }
         }
      }

      // Listeners hear of the failure even when the objects stay queued, so one object may report
      // onFailed several times before it is sent.
      onFailedRequests(operation);
   }

   /**
    * Runnable invoked by scheduleAtFixedRate. Will send all operations to server.
    */
   synchronized private Runnable processOperationQueue() {
      // Wraps sendOperations so the timer thread takes the same lock as direct callers.
      return new Runnable() {
         @Override
         public void run() {
            sendOperations();
         }
      };
   }

   /**
    * Iterates through the status of each sent object. Transmitted objects are
    * removed from the queue and their response is dispatched; objects with a
    * server error are reported as failed and removed.
    * 
    * @param operation
    *           operation param recived
    */
   synchronized private void processSuccessResponse(EMMAOperation operation, EMMAOperationsResponse operationsResponse) {
      // A null response leaves every object queued for a resend, with no listener called.
      if (operationsResponse == null || operationsResponse.operations == null) {
         return;
      }
      for (EMMAOperationStatusResponse statusResponse : operationsResponse.operations) {
         // May be null when the server returns an id not in this batch; the listener helpers
         // ignore a null object.
         EMMATransmitObject object = operation.getResquestById(statusResponse.id);

         // A transmitted status without a response body still removes the object but reports it as
         // failed.
         if (statusResponse.isTransmittedOk()) {
            setObjectTransmitted(statusResponse.id);
            if (statusResponse.response != null) {
               notifyResponse(object, statusResponse);
            } else {
               onFailedRequest(object);
            }
         } else {
            // Other non-OK statuses that are not server errors leave the object queued for a
            // retry.
            if (statusResponse.isServerError()) {
               onFailedRequest(object);

               /*
                * Delete object. User was informed
                */
               setObjectTransmitted(statusResponse.id);
            }
         }
      }
   }

   /**
    * Iterate through already send operations and collect only IMMEDIATES
    * operations that are removed on error and set them as send.
    * 
    * @param operation
    */
   synchronized private void removeImmediateOperations(EMMAOperation operation) {

      // These objects leave the table before the request runs, so they are never resent even if
      // this send fails.
      for (EMMATransmitObject object : operation.operations) {
         if (object.isImmediateOperation() && object.removeOnError()) {
            setObjectTransmitted(object.getId());
         }
      }
   }

   /**
    * Perform current pending operations execution trough controller. Add corrresponding listeners. Up's the state to
    * SENDING. Will not send request if a request was already sent, or UUID was not retreived. Removes immediate
    * objects flagged to be removed on error from the queue before sending.
    */
   synchronized private void sendOperations() {
      final EMMAOperation operation = getOperation();

      // The batch is built before the check; an empty or blocked batch returns with no side
      // effects.
      if (!canExecuteQueue(operation)) {
         return;
      }

      /*
       * trigger start sending operations
       */
      onStartedRequests(operation);
      // The state must be SENDING before execute runs, so a timer tick or an immediate add in
      // between cannot start a second request.
      changeQueueState(QueueState.SENDING);

      removeImmediateOperations(operation);

      /**
       * Execute operation controller.
       */
      operationController.execute(operation, new EMMAOperationStatusInterface() {
         @Override
         public void onObjectsSent(EMMAOperation operation, EMMAOperationsResponse operationsResponse) {
            processSuccessResponse(operation, operationsResponse);
            // Responses are processed first so that the immediate-object check in changeQueueState
            // sees the pruned table.
            changeQueueState(QueueState.WAITING);
         }

         @Override
         public void onObjectsFailed(EMMAOperation operation, Throwable e) {
            EMMALog.d("Failed to send operation");
            // ERROR is set before listeners are called; the next tick may retry because ERROR does
            // not block sending.
            changeQueueState(QueueState.ERROR);
            processErrorResponse(operation, e);
         }
      });
   }

   /**
    * Unknown ids, such as ones already removed, are ignored.
    */
   private void setObjectTransmitted(String objectId) {
      if (operationsTable.containsKey(objectId)) {
         operationsTable.remove(objectId);
         EMMALog.d("Transmitted object with id: " + objectId);
      }
   }

   /**
    * Adds new operation to current device queue
    * 
    * @param object
    */
   synchronized public void addObjectToQueue(EMMATransmitObject object) {

      // Opted-out users' objects are discarded before they reach the table or the cache.
      if (EMMAConfig.getInstance(emmaController.getApplicationContext()).isUserTrackingDisabled()) {
         EMMALog.d("Discarded object because user opted out tracking");
         return;
      }
      /*
       * Store IAM that was requested
       */
      emmaController.getCampaignController().getRequestedInAppMessages().put(object.getId(), object.getId());

      if (device.haveUUID()) {
         // Keyed by id, so re-adding an object with the same id replaces the queued one.
         operationsTable.put(object.getId(), object);
      } else {
         operationsCache.add(object);
      }

      // An immediate object triggers a send right away; the send still does nothing while another
      // request is in flight.
      if (object.isImmediateOperation()) {
         sendOperations();
      }
   }

   /**
    * Method is used to send all queued objects
    */
   public void flush() {
      sendOperations();
   }

   /**
    * Add all cached objects to current controller operation.
    */
   public void flushOperationsCache() {
      // Iterates a copy-on-write snapshot. Re-added objects go to the table once the device has a
      // UUID. The clear afterwards also drops anything added to the cache during the loop.
      for (EMMATransmitObject object : operationsCache) {
         object.setDevice(device);
         addObjectToQueue(object);
      }
      operationsCache.clear();
   }

   /**
    * Makes a last send attempt, then stops the shared executor. The next constructed instance
    * starts a new one.
    */
   public void reset() {
      // flush queue
      flush();
      // shut down current executor
      // nullify reference for tasks
      if (scheduledExecutor != null) {
         scheduledExecutor.shutdown();
         scheduledExecutor = null;
      }
      currentOperationTask = null;
   }

   /**
    * Set a reference to the handler that will be notified when receiving an EMMARule from the server.
    *
    * @param handler
    */
   public void setRuleHandler(EMMARuleHandler handler) {
      this.ruleHandler = handler;
   }

}
