/*
 * Routes incoming links and opens them as activities. handleLink sends a URI whose host is a
 * short-link domain to the short-URL controller, and any other URI to processDeeplink, which
 * records attribution and then starts the activity named in the app's manifest metadata. execute
 * opens a URL with a generic ACTION_VIEW intent, first running the comma-separated actions carried
 * in its query parameters. Every started intent carries the "from_emma_sdk" extra.
 */
package io.emma.android.controllers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import io.emma.android.exceptions.EMMADeepLinkException;
import io.emma.android.exceptions.EMMADeepLinkNotFoundException;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.ManifestInfo;

/**
 * This class will execute the corresponding service depending on a URL
 */
public class EMMALinkController extends EMMABaseController {

    private Context context;
    /**
     * Manifest meta-data key whose value must be a fully qualified activity class name; if it is
     * absent, openDefinedActivity opens nothing.
     */
    private final String DEEPLINK_ACTIVITY_KEY = "io.emma.DEEPLINK_OPEN_ACTIVITY";

    /**
     * Constructor
     * @param context
     */
    public EMMALinkController(Context context){
        this.context = context;
    }

    /**
     * The choice depends only on the host, so a short-link URI is never passed to processDeeplink
     * from here.
     */
    public static void handleLink(Context context, Uri uri) {
        EMMAShortUrlController shortUrlController = new EMMAShortUrlController(context);

        if (shortUrlController.isShortPowlinkDomain(uri.getHost())) {
            shortUrlController.resolveShortUrl(uri);
        } else {
            new EMMALinkController(context).processDeeplink(uri);
        }
    }

    /**
     * Go through the actions in the url and execute them
     * @param url
     */
    private void processActionsIfNeeded(String url) {
        Uri uri = Uri.parse(url);

        String actionsParam = uri.getQueryParameter("pwlact");
        String valuesParam = uri.getQueryParameter("pwlval");

        if (actionsParam == null || valuesParam == null) {
            return;
        }

        // Actions and values are paired by index, and surplus actions are skipped: pwlact=a,b,c
        // with pwlval=1,2 runs a with 1 and b with 2, and never runs c.
        String[] actions = actionsParam.split(",");
        String[] values = valuesParam.split( ",");

        EMMADeepLinkActionsController actionsController = new EMMADeepLinkActionsController();

        for (int i = 0; i < actions.length; i++) {
            if (values.length > i) {
                actionsController.executeAction(actions[i], values[i]);
            }
        }
    }


    /**
     * Executes Link
     * @param url to execute
     */
    public void execute(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtra("from_emma_sdk", true);
            // Starting an activity from a non-Activity context, such as the application context,
            // requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Actions run before the activity starts, so they have already executed even if
            // startActivity then fails; that failure is only logged and never reaches the caller.
            processActionsIfNeeded(url);
            context.startActivity(intent);
        } catch (Exception e){
            EMMALog.d("Detected a deeplink URL but can't open it: " + url);
        }
    }

    /**
     * Returns without doing anything when there is no metadata or the key is missing. It always
     * adds FLAG_ACTIVITY_NEW_TASK, whatever kind of context it is given.
     */
    public void openDefinedActivity(String url) throws EMMADeepLinkException {
        Bundle appMetadata = ManifestInfo.getApplicationMetadata(context);
        String className = null;

        if(appMetadata != null) {
            className = appMetadata.getString(DEEPLINK_ACTIVITY_KEY);
        }

        if (className != null) {
            try {
                Class targetClass = Class.forName(className);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, targetClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("from_emma_sdk", true);
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                String errorMessage = "Tried to open a deeplink but not activity to handle it. <" + url + ">";
                EMMALog.d(errorMessage);
                throw new EMMADeepLinkNotFoundException(errorMessage);
            } catch (Exception e) {
                EMMALog.e("Unknown error trying to open Deeplink");
                throw new EMMADeepLinkException("Unknown error trying to open Deeplink");
            }
        }
    }

    /**
     * Attribution is tracked before the open is attempted, so it is recorded even when no activity
     * opens; open errors are logged and never thrown.
     */
    public void processDeeplink(Uri uri){
        //Tracks powlink attribution (if it is one)
        new EMMAController(context).getAttributionController().trackAttributionIfNeeded(uri);

        try {
            openDefinedActivity(uri.toString());
        } catch (EMMADeepLinkException e){
            EMMALog.e("Error trying open deeplink " + e.getMessage());
        }
    }

}
