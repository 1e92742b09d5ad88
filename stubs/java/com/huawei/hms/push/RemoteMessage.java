package com.huawei.hms.push;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Huawei's push message (not served here): its data pairs.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getDataOfMap() {
        return data;
    }
}
