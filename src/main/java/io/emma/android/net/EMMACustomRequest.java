/*
 * Holder, with no setters, that pairs request details with caller-supplied user info and a thread
 * priority value.
 */
package io.emma.android.net;

import java.util.Map;

public class EMMACustomRequest {

    private EMMARequestDetails details;
    private Map<String, Object> userInfo;
    private int priorityThread;

    public EMMACustomRequest(EMMARequestDetails details, Map<String, Object> userInfo, int priorityThread) {
        this.details = details;
        this.userInfo = userInfo;
        this.priorityThread = priorityThread;
    }

    public EMMARequestDetails getDetails() {
        return details;
    }

    public int getPriorityThread() {
        return priorityThread;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        // Reads details directly, so details must be non-null whenever the request is printed.
        return "Request (ID=" + details.idws + ") (TAG=" + details.tag + ")";
    }

}
