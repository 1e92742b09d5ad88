/*
 * Shows campaign content, either as an in-place web view laid over the current activity's content
 * or as a web-view activity launched through EMMAWebViewActivity intents. The showWebView
 * overloads wrap the web view in a RelativeLayout with an optional close button, and the
 * isWebViewShown flag allows only one at a time until closeWebView tears it down.
 * treatWebViewResponse checks a campaign's ID, a URL whitelist and a per-campaign display count
 * before asking the main controller to show it.
 */
package io.emma.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.messaging.EMMAWebView;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAStartViewCampaign;
import io.emma.android.utils.EMMALog;

public class EMMAWebViewController extends EMMABaseController {

    /**
     * Set by showWebView and cleared by closeWebView; while it is true, further showWebView calls
     * are refused.
     */
    private Boolean isWebViewShown = false;
    /**
     * Container added to the activity's content view; null whenever no in-place web view is open.
     */
    private RelativeLayout rl;
    private WebView currentWebView;

    EMMAWebViewController(EMMAController mainController) {
        super(mainController);
    }

    private void showWebView(final WebView webview, Button closeButton) {
        this.showWebView(webview, true, closeButton);
    }

    private void showWebView(final WebView webview, boolean withCloseButton) {
        this.showWebView(webview, withCloseButton, null);
    }

    /**
     * Builds the container with top padding equal to the status bar height when the app has one.
     * With withCloseButton and no button supplied, a plain button labelled X is created; either
     * button is placed at the top right and closes this web view.
     */
    private void showWebView(final WebView webview, boolean withCloseButton, Button closeButton) {
        if (this.isWebViewShown) {
            EMMALog.e("WebView already on screen. Please wait to show another promo");
            return;
        }

        final Activity activeActivity = this.getMainController().getCurrentActivity();

        ViewGroup contentView = activeActivity.findViewById(android.R.id.content);
        this.rl = new RelativeLayout(activeActivity);
        TableRow.LayoutParams tlp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
        this.rl.setLayoutParams(tlp);
        this.rl.addView(webview, 0);
        this.rl.setVisibility(View.INVISIBLE);

        if (this.getMainController().getAppController().appHaveStatusBar()) {
            this.rl.setPadding(0, this.getMainController().getAppController().getStatusBarHeight(), 0, 0);
        }

        if (withCloseButton) {
            if (closeButton == null) {
                closeButton = new Button(activeActivity);
                closeButton.setText("X");
            }
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWebView(webview);
                }
            });

            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            buttonParams.setMargins(0, 5, 5, 0);
            closeButton.setLayoutParams(buttonParams);
            this.rl.addView(closeButton);
        }
        // Inserted at index 0, behind existing children; for content views other than
        // LinearLayout, bringToFront then raises it above them.
        contentView.addView(this.rl, 0);

        if (!(contentView instanceof LinearLayout)) {
            this.rl.bringToFront();
        }

        this.isWebViewShown = true;
        this.currentWebView = webview;
    }

    /**
     * Closes the web view that showWebView last opened, and does nothing when none is recorded.
     */
    public void closeWebView() {
        if (this.currentWebView != null) {
            this.closeWebView(this.currentWebView);
        }
    }

    /**
     * Hides and empties the container, clears the campaign ID on EMMAWebView and destroys the
     * view, but only when both container and view exist; the flags are reset in every case, so
     * passing null still clears the shown state.
     */
    public void closeWebView(WebView wv) {
        if (this.rl != null && wv != null) {
            this.rl.setVisibility(View.GONE);
            this.rl.removeAllViews();
            EMMAWebView.setCampaignId(null);
            wv.destroy();
            this.rl = null;
        }
        this.isWebViewShown = false;
        this.currentWebView = null;
    }

    /**
     * Builds the intent on the calling thread and starts the activity on the current activity's UI
     * thread.
     */
    public void showRichPushWebView(final EMMACampaign campaign) {
        final Activity activity = this.getMainController().getCurrentActivity();

        final Intent intent = EMMAWebViewActivity.makeIntent(activity, campaign, campaign.getCanClose());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    public void showStandardWebView(EMMACampaign campaign) {
        this.showStandardWebView(campaign, campaign.getCanClose());
    }

    public void showStandardWebView(EMMACampaign campaign, boolean canClose) {
        Intent intent = EMMAWebViewActivity.makeIntent(this.getMainController().getCurrentActivity(), campaign, canClose);
        this.getMainController().getCurrentActivity().startActivity(intent);
    }

    public void showStartView(EMMAStartViewCampaign campaign) {
        if ((this.getMainController().getCurrentActivity() == null)) {
            EMMALog.i("No activity found for startview");
            return;
        }

        Intent intent = EMMAWebViewActivity.makeIntent(this.getMainController().getCurrentActivity(), campaign);
        this.getMainController().getCurrentActivity().startActivity(intent);
    }

    /**
     * Tries the googlechrome navigate URI first; when no installed app resolves it, the same
     * ACTION_VIEW intent opens the plain URL instead.
     */
    public void showUrlOnChrome(Context context, String url) {
        Uri mUri = Uri.parse("googlechrome://navigate?url=" + url);
        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
        if (mIntent.resolveActivity(context.getPackageManager()) == null) {
            mIntent.setData(Uri.parse(url));
        }
        context.startActivity(mIntent);
    }

    /**
     * A nonzero getTimes() caps how often the campaign is shown, counted under eMMa_promoview_
     * plus the campaign ID, while 0 means no cap. With times 2, a missing count (-1) becomes 1 and
     * shows, 1 becomes 2 and shows, and 2 shows nothing.
     */
    public void treatWebViewResponse(EMMACampaign campaign) {
        if (campaign.getCampaignID() == null) {
            return;
        }
        if (!EMMASecurityController.getInstance().urlInWhitelist(campaign.getCampaignUrl())) {
            EMMALog.d("URL of webview is not whitelisted: " + campaign.getCampaignUrl());
            return;
        }
        if (campaign.getTimes() != 0) {
            String key = "eMMa_promoview_" + campaign.getCampaignID();
            int value = this.getMainController().getDataController().getIntValueFromKey(key, -1);

            boolean shouldProceed = false;
            if (value == -1) {
                value = 1;
                shouldProceed = true;
            } else if (value < campaign.getTimes()) {
                value += 1;
                shouldProceed = true;
            }

            //SHOW PROMOCIONAL
            if (shouldProceed) {
                this.getMainController().getDataController().applyIntValueToKey(key, value);
                this.getMainController().showCampaign(campaign);
            }
        } else {
            //SHOW PROMOCIONAL
            this.getMainController().showCampaign(campaign);
        }
    }
}
