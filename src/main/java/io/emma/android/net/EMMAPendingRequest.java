package io.emma.android.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Map-like store kept as two parallel lists. Index i in keys pairs with index i in values, so both
 * must always be changed together.
 */
public class EMMAPendingRequest implements Serializable {

   private static final long serialVersionUID = 1L;

   // keys parsed
   private List<String> keys;
   // requests objects used tokeep reference to send operation
   private List<EMMARequestDetails> values;

   public EMMAPendingRequest() {
      keys = Collections.synchronizedList(new ArrayList<String>());
      values = Collections.synchronizedList(new ArrayList<EMMARequestDetails>());
   }

   /**
    * Clear arrays
    */
   public void clear() {
      keys.clear();
      values.clear();
   }

   /**
    * Verify if such a key exists
    * 
    * @param requestId
    *           id for contained reqest
    * @return true if exists, false otherwise
    */
   public boolean containsKey(String requestId) {
      return keys.contains(requestId);
   }

   /**
    * Return object reference for paired index
    * 
    * @param requestId
    * @return the paired request, or null if the key is not present
    */
   public EMMARequestDetails get(String requestId) {
      // indexOf finds the first match. With duplicate keys from put, only the earliest entry is
      // returned or removed.
      int index = keys.indexOf(requestId);
      if (index == -1) {
         return null;
      }
      return values.get(index);
   }

   public List<String> keys() {
      return keys;
   }

   /**
    * Add a new reqeust entry to the paired lists
    * 
    * @param requestId
    * @param requestDetails
    */
   public void put(String requestId, EMMARequestDetails requestDetails) {
      // Appends without a duplicate check; the key and value lists stay aligned only while both
      // adds succeed.
      keys.add(requestId);
      values.add(requestDetails);
   }

   /**
    * Remove key for pending listeners.
    * 
    * @param requestId
    */
   public void removeKey(String requestId) {
      int index = keys.indexOf(requestId);
      if (index >= 0) {
         keys.remove(index);
         // The size guard keeps an out-of-step values list from throwing on removal.
         if (values.size() > index) {
            values.remove(index);
         }
      }
   }

   public List<EMMARequestDetails> requests() {
      return values;
   }

   /**
    * Request size
    */
   public int size() {
      return keys.size();
   }

}
