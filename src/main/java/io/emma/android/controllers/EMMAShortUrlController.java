package io.emma.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.emma.android.model.internal.EMMAInternalShortUrlRequest;
import io.emma.android.model.internal.EMMAShortUrl;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;

import java.util.List;
import java.util.Map;

/**
 * EMMA short powlink manager.
 *
 * <p>
 * Opens the main activity of the app, and sends the information of the short powlink to the server when
 * the app is opened from a short powlink.
 */
public class EMMAShortUrlController {

    private final String[] defaultShortUrlDomains = {"pwlnk.io"};
    private String[] customShortPowlinkDomains;
    private Context context;

    public EMMAShortUrlController(Context context) {
        this.context = context;
        // Read once at construction; the array may be null.
        this.customShortPowlinkDomains = EMMAConfig.getInstance(context).getShortPowlinkDomains();
    }

    /**
     * The method starts the main activity of the app, it is launching in the current context.
     */
    private void startMainActivity() {
        try {
            // getLaunchIntentForPackage returns null when the app has no launcher activity; the
            // resulting exception is caught and only logged.
            Intent i = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
        } catch (Exception ignore) {
            EMMALog.d("The main activity can not be opened");
        }
    }

    /**
     * Checks if the domain of the short powlink is declared by EMMA or if it is a custom domain.
     * @param domain the URL of the short powlink
     * @return true if the domain is declared, false if it is not
     */
    public boolean isShortPowlinkDomain(String domain) {
        if (domain == null) {
            return false;
        }

        for (String shortDomain : defaultShortUrlDomains) {
            // Substring match on the whole argument, so a longer host or a path containing the
            // domain also matches.
            if (domain.contains(shortDomain)) {
                return true;
            }
        }

        if (customShortPowlinkDomains != null) {
            for (String shortDomain : customShortPowlinkDomains) {
                if (domain.contains(shortDomain)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Queues a request with the information of the short powlink to be sent to the server,
     * then the method {@link #startMainActivity} is called, which will open the main activity of the app.
     *
     * @param uri URI with the short powlink information
     */
    public void resolveShortUrl(Uri uri) {
        List<String> paths = uri.getPathSegments();
        // The host and at least one path segment are required; the first segment is the id.
        if (paths.size() == 0 || uri.getHost() == null) {
            EMMALog.d("Short powlink url with invalid format");
            return;
        }
        String domainName = uri.getHost();
        String pushId = paths.get(0);
        if (pushId.length() == 0) {
            EMMALog.w("STU powlink without id");
            return;
        }
        // One leading '~' is removed: "~abc" becomes "abc". A segment of only "~" leaves an empty
        // id, which is not rechecked.
        if (pushId.charAt(0) == '~') {
            pushId = new StringBuilder(pushId)
                    .deleteCharAt(0)
                    .toString();
        }

        Map<String, String> selectedParams = EMMAUrlUtils.getUrlParams(uri);

        EMMAShortUrl shortUrl = new EMMAShortUrl(pushId, domainName, selectedParams);
        EMMAController emma = new EMMAController(context);

        EMMAInternalShortUrlRequest request = new EMMAInternalShortUrlRequest(emma.getUserController().getUser(), emma.getDevice(), shortUrl);
        // The request is only queued here, and the main activity opens regardless of its outcome.
        emma.getOperationQueue().addObjectToQueue(request);

        startMainActivity();
    }
}
