/*
 * Activity that renders a campaign URL in an EMMAWebView, with an optional X button on top.
 * Callers build its intent with makeIntent, and onCreate reads the campaign back and takes the
 * live controller from EMMA, finishing at once if either is missing. Start-view campaigns also
 * fire the shown listeners and send an impression on creation, and their web client reports clicks
 * according to the campaign's click mode. Every close goes through the overridden finish, which
 * fires the close listeners.
 */
package io.emma.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import io.emma.android.EMMA;
import io.emma.android.controllers.EMMAController;
import io.emma.android.enums.CommunicationTypes;
import io.emma.android.messaging.EMMAWebView;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAStartViewCampaign;
import io.emma.android.net.EMMAWebViewClient;

/**
 * Shows a campaign's page: a start view, a rich push or a call to action. A start view reports
 * its impression when shown and its clicks as its click mode says; closing reports close.
 */
public class EMMAWebViewActivity extends Activity {

    /**
     * Extra keys written by makeIntent and read back in onCreate.
     */
    private static final String EXTRA_CAMPAIGN = "EMMACampaign";
    private static final String EXTRA_CAN_CLOSE = "EMMACanClose";

    private EMMACampaign campaign;
    private EMMAController controller;

    /**
     * The campaign travels as a Serializable extra. canClose decides whether the X button is
     * added.
     */
    public static Intent makeIntent(Activity activity, EMMACampaign campaign, boolean canClose) {
        Intent intent = new Intent(activity, EMMAWebViewActivity.class);
        intent.putExtra(EXTRA_CAMPAIGN, campaign);
        intent.putExtra(EXTRA_CAN_CLOSE, canClose);
        return intent;
    }

    /**
     * A null getCanClose counts as false, so the button is shown only when the campaign says TRUE.
     */
    public static Intent makeIntent(Activity activity, EMMAStartViewCampaign campaign) {
        return makeIntent(activity, campaign, Boolean.TRUE.equals(campaign.getCanClose()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        campaign = (EMMACampaign) getIntent().getSerializableExtra(EXTRA_CAMPAIGN);
        controller = EMMA.getInstance().getController();
        // Without a session the campaign controller can't be reached, so the activity closes.
        // finish then skips the close notice because of its null checks.
        if (campaign == null || controller == null) {
            finish();
            return;
        }
        final boolean isStartView = campaign instanceof EMMAStartViewCampaign;

        FrameLayout layout = new FrameLayout(this);
        EMMAWebView webView = new EMMAWebView(this);
        layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Defaults to true when the extra is absent, as with an intent not built by makeIntent.
        if (getIntent().getBooleanExtra(EXTRA_CAN_CLOSE, true)) {
            Button close = new Button(this);
            close.setText("X");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Added after the web view, so it sits above it in the top end corner.
            layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        setContentView(layout);

        // Only a start view hands its click mode to the client; other campaigns pass null.
        webView.setClient(new EMMAWebViewClient(this, isStartView ? ((EMMAStartViewCampaign) campaign).getClickMode() : null) {
            @Override
            public void onClickEvent() {
                controller.getCampaignController().sendClick(CommunicationTypes.STARTVIEW.getCommunicationId(), campaign);
            }

            @Override
            public void onDeepLinkLoaded() {
                finish();
            }
        });
        // Called on the class, not on this view.
        EMMAWebView.setCampaignId(String.valueOf(campaign.getCampaignID()));
        webView.update(campaign.getCampaignUrl(), false);

        // The shown listeners run before the impression is sent.
        if (isStartView) {
            controller.getCampaignController().invokeShownInAppMessage(campaign);
            controller.getCampaignController().sendImpression(CommunicationTypes.STARTVIEW.getCommunicationId(), campaign);
        }
    }

    @Override
    public void finish() {
        // isFinishing() stays false until super.finish() runs. A second finish call, such as the X
        // button after a deep link, therefore does not fire the close listeners again.
        if (campaign != null && controller != null && !isFinishing()) {
            controller.getCampaignController().invokeCloseInAppMessage(campaign);
        }
        super.finish();
    }
}
