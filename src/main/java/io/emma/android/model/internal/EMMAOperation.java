package io.emma.android.model.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of transmit objects, sent to the tracker as {"operations": [...]}.
 */
public class EMMAOperation {
    public List<EMMATransmitObject> operations = new ArrayList<>();

    public void setOperations(List<EMMATransmitObject> operations) {
        this.operations = operations;
    }

    /**
     * The object of this batch with the given id, or null.
     */
    public EMMATransmitObject getResquestById(String id) {
        for (EMMATransmitObject object : operations) {
            // Each object's id must be non-null or equals throws, and on duplicate ids the first
            // match wins.
            if (object.getId().equals(id)) {
                return object;
            }
        }
        return null;
    }
}
