/*
 * Shows a campaign message as a coloured strip in the status bar area of an activity. show() first
 * checks that the activity is alive and that the first child of the content frame accepts margin
 * params. It then makes the window fullscreen if needed, pushes that child down by the status bar
 * height, and inserts the strip at index 0 of the content frame. Long messages use ScrollTextView,
 * which scrolls the text right to left in a loop with a Scroller; short messages are centred.
 * closeStrip undoes the view, the margin and the fullscreen flag, and can run from a timer or be
 * called from outside.
 */
package io.emma.android.messaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import io.emma.android.R;
import io.emma.android.controllers.EMMAController;
import io.emma.android.model.EMMAStripCampaign;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

@SuppressLint("ViewConstructor")
public class EMMAStripView extends FrameLayout {

    private final Activity currentActivity;
    private final EMMAController emmaController;
    /**
     * Passed to sendImpression for every strip shown.
     */
    private final int communicationId = 6;
    private EMMAStripCampaign campaign;
    private FrameLayout rootLayout;
    private View screenDirectChild;
    /**
     * Stays true when the activity was already fullscreen; false means show() set FLAG_FULLSCREEN
     * and closeStrip must clear it.
     */
    private boolean isDefaultFullScreen = true;

    public EMMAStripView(EMMAController emmaController, Activity context, EMMAStripCampaign campaign) {
        super(context);
        this.emmaController = emmaController;
        this.currentActivity = context;
        this.campaign = campaign;
        rootLayout = context.findViewById(android.R.id.content); // inflate in a frame layout the android frame
        // The first child of the content frame is the activity's own layout; it may be null, which
        // show() checks.
        screenDirectChild = rootLayout.getChildAt(0);
    }

    private void addDirectChildMargin() {
        if (screenDirectChild.getLayoutParams() == null) {
            // A child without params gets match-parent margin params so that the cast below
            // succeeds; show() has already rejected other kinds of params.
            screenDirectChild.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) screenDirectChild.getLayoutParams();
        // The margin equals the strip's height, set in prepareStripTextView, so the content moves
        // down exactly enough to uncover the strip.
        layoutParams.topMargin = emmaController.getAppController().getStatusBarHeight();
    }

    private boolean isTextTooLarge(String text) {
        TextView textView = new TextView(currentActivity);
        TextPaint paint = textView.getPaint();
        // Measures with a default TextView paint against the screen width minus 52 px: on a 1080
        // px screen, a text 1030 px wide exceeds 1028 and scrolls.
        return paint.measureText(text) >= EMMAUtils.getScreenWidth(currentActivity) - 40 * 1.3;
    }

    private static void moveScroll(final TextView scrollView) {
        if (scrollView.getScrollX() < scrollView.getWidth() - scrollView.getRootView().getWidth()) {
            scrollView.scrollBy(1, 0);
        }
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                EMMAStripView.moveScroll(scrollView);
            }
        }, 5L);
    }

    private void prepareStripTextView(TextView textView, String textColor, String message) {
        // The strip is exactly one status bar tall.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, emmaController.getAppController().getStatusBarHeight()));
        textView.setTextColor(Color.parseColor(textColor));
        textView.setSingleLine(true);
        textView.setText(message);
        textView.setSelected(true);
    }

    private void presentView(TextView textView) {
        this.addView(textView);
        rootLayout.addView(this, 0); // added first, so it is drawn below the other children
    }

    /**
     * Only called for a strip that show presented, so the child is there with margin params.
     */
    private void removeDirectChildMargin() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) screenDirectChild.getLayoutParams();
        layoutParams.topMargin = 0;
    }

    public void closeStrip() {
        if (getParent() == null) return; // never shown, or already closed
        // The fullscreen flag is cleared only if show() set it, so an activity that was already
        // fullscreen stays that way.
        if (!isDefaultFullScreen) currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        rootLayout.removeView(this);
        removeDirectChildMargin();
        // Hide listeners are notified only on a real removal, since the guard above returns early
        // otherwise.
        emmaController.getCampaignController().invokeHideInAppMessage(campaign);
    }

    public void show() {
        // Check if the activity context are still valid
        if (!EMMAUtils.isValidActivityAtRuntime(currentActivity)) {
            EMMALog.d("The strip will not be shown in a null context or in activity finished or destroyed");
            return;
        }
        // Without a child, or with params that are not margin params, the margin cast in
        // addDirectChildMargin would fail, so the strip is skipped and a warning is logged.
        if (screenDirectChild != null && (screenDirectChild.getLayoutParams() == null || screenDirectChild.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            this.setId(R.id.emma_strip_id);
            this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.setBackgroundColor(Color.parseColor(campaign.getBackgroundColor()));
            TextView textStrip;
            if (isTextTooLarge(campaign.getMessage())) {
                textStrip = new ScrollTextView(currentActivity);
                textStrip.setGravity(Gravity.CENTER_VERTICAL);
                textStrip.setText(campaign.getMessage());
                final TextView strip = textStrip;
                // The no-argument Handler binds to the calling thread's Looper, so show() must run
                // on a looper thread. The one-second delay lets the view be laid out first,
                // because startScroll reads getWidth().
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollTextView) strip).startScroll();
                    }
                }, 1000);
            } else {
                textStrip = new TextView(currentActivity);
                textStrip.setGravity(Gravity.CENTER);
            }

            prepareStripTextView(textStrip, campaign.getTextColor(), campaign.getMessage());

            // Fullscreen hides the status bar, leaving its space free for the strip.
            if (!EMMAUtils.isFullScreen(currentActivity)) {
                isDefaultFullScreen = false;
                currentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // The margin is set before presentView, whose addView triggers the layout pass that
            // applies it.
            addDirectChildMargin();
            presentView(textStrip);
            // A shown time of 0 or less keeps the strip until closeStrip is called elsewhere; if
            // it was closed earlier, the timed call finds no parent and does nothing.
            if (campaign.getShownTime() > 0L) {
                Runnable hideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        closeStrip();
                    }
                };
                new Handler(currentActivity.getMainLooper()).postDelayed(hideRunnable, campaign.getShownTime());
            }
            // Shown listeners and the impression are sent only after the strip is in the view
            // tree.
            emmaController.getCampaignController().invokeShownInAppMessage(campaign);
            emmaController.getCampaignController().sendImpression(communicationId, campaign);
            EMMALog.d("Showing strip with url:" + campaign.getCampaignUrl() + " and id " + campaign.getCampaignID());
        } else {
            EMMALog.w("Strip cannot be loaded: problems with root direct child");
        }
    }

    /**
     * TextView that scrolls its single line horizontally with a Scroller, restarting each pass as
     * it ends; it stays invisible until the first scroll begins.
     */
    @SuppressLint("AppCompatCustomView")
    private static class ScrollTextView extends TextView {
        /**
         * Time in milliseconds for one full pass across scrollingLen.
         */
        private int mRndDuration = 10000;
        /**
         * Scroll x where the next pass starts: minus the view width on a fresh start, or the
         * position saved by pauseScroll.
         */
        private int mXPaused = 0;
        /**
         * True while no pass is running; computeScroll restarts a finished pass only when this is
         * false.
         */
        private boolean mPaused = true;
        private Scroller mSlr;

        public ScrollTextView(Context context) {
            this(context, null);
            this.setSingleLine();
            this.setEllipsize(null);
            this.setVisibility(INVISIBLE);
        }

        public ScrollTextView(Context context, AttributeSet attributeSet) {
            this(context, attributeSet, android.R.attr.textViewStyle);
            this.setSingleLine();
            this.setEllipsize(null);
            this.setVisibility(INVISIBLE);
        }

        public ScrollTextView(Context context, AttributeSet attributeSet, int defStyle) {
            super(context, attributeSet, defStyle);
            this.setSingleLine();
            this.setEllipsize(null);
            this.setVisibility(INVISIBLE);
        }

        private int calculateScrollingLen() {
            TextPaint tp = getPaint();
            Rect rect = new Rect();
            String strTxt = getText().toString();
            tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
            // Text width plus view width, so the text enters at the right edge and fully leaves at
            // the left: a 1500 px text in a 1000 px view gives 2500.
            int scrollingLen = rect.width() + getWidth();
            return scrollingLen;
        }

        @Override
        public void computeScroll() {
            super.computeScroll();
            if (mSlr == null) return;

            // A finished pass that was not paused starts again from the right, which makes the
            // scroll loop.
            if (mSlr.isFinished() && !mPaused) {
                startScroll();
            }
        }

        public void pauseScroll() {
            if (mSlr == null) return;

            if (mPaused) return;

            mPaused = true;
            // Saves the current x so that resumeScroll continues from this point.
            mXPaused = mSlr.getCurrX();
            mSlr.abortAnimation();
        }

        public void resumeScroll() {
            if (!mPaused) return;

            setHorizontallyScrolling(true);
            mSlr = new Scroller(getContext(), new LinearInterpolator());
            setScroller(mSlr);
            int scrollingLen = calculateScrollingLen();
            // From startScroll, mXPaused is minus the width, so distance equals scrollingLen: 2500
            // px over 10000 ms. Resuming at x=500 gives 2500-(1000+500)=1000 px over 4000 ms,
            // which keeps the same speed.
            int distance = scrollingLen - (getWidth() + mXPaused);
            int time = Double.valueOf(mRndDuration * distance / scrollingLen).intValue();
            setVisibility(VISIBLE);
            mSlr.startScroll(mXPaused, 0, distance, 0, time);
            // The redraw makes TextView call computeScroll, which advances the Scroller set above.
            invalidate();
            mPaused = false;
        }

        public void startScroll() {
            // A negative scroll of one view width places the text just past the right edge, so it
            // scrolls in from there.
            mXPaused = -1 * getWidth();
            mPaused = true;
            resumeScroll();
        }
    }
}
