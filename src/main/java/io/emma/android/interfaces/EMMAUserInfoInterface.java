package io.emma.android.interfaces;

import org.json.JSONObject;

/**
 * Implemented by an Activity that wants the internal user id and the user info the server sent.
 */
public interface EMMAUserInfoInterface {
    /**
     * Names start with an upper-case "On", and implementers must match them exactly.
     */
    void OnGetUserID(int id);

    void OnGetUserInfo(JSONObject userInfo);
}
