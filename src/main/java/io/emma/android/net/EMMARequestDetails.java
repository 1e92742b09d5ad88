/*
 * Serializable record of one form call, holding its parameters and ids together with the state of
 * its attempts; the constructor sets the first four fields, and the rest start at 0, null or
 * false.
 */
package io.emma.android.net;

import java.io.Serializable;
import java.util.Map;

/**
 * A form call with its parameters and the state of its attempts.
 */
public class EMMARequestDetails implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored objects readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The record serializes only if the given map instance does too, as a HashMap does.
     */
    public Map<String, String> parameters;
    public int responseType;
    public int idws;
    public int idRequest;
    public int errorType;
    public int numError;
    public String response;
    public boolean needToRepeat;
    public String tag;

    public EMMARequestDetails(Map<String, String> parameters, int responseType, int idws, int idRequest) {
        this.parameters = parameters;
        this.responseType = responseType;
        this.idws = idws;
        this.idRequest = idRequest;
    }
}
