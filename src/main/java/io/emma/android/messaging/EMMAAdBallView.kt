/*
 * Shows a draggable floating image over the current activity's content view. A tap either opens
 * the campaign URL in a web panel under the ball or hands the URL to a link controller. show()
 * must run first: it measures the screen, turns dp sizes into pixels, builds the close target, the
 * ball and the hidden panel, and starts an asynchronous image load. The touch listener then drives
 * everything through the shared flags moving, showingContent and inTrash: drags move the ball,
 * releases near the bottom close it, other releases snap it to an edge. close() detaches the view
 * and reports closure.
 */
package io.emma.android.messaging

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.emma.android.controllers.EMMAController
import io.emma.android.controllers.EMMAImageController
import io.emma.android.controllers.EMMALinkController
import io.emma.android.model.EMMAAdBallCampaign
import io.emma.android.model.EMMAClickMode
import io.emma.android.net.EMMAWebViewClient
import io.emma.android.utils.EMMALog
import io.emma.android.utils.EMMAUrlUtils
import io.emma.android.utils.EMMAUtils
import kotlin.math.abs

/**
 * Built per campaign and attached by show(); its children are all created against the activity
 * captured at construction.
 */
@SuppressLint("ViewConstructor")
class EMMAAdBallView(private val emmaController: EMMAController, private val campaign: EMMAAdBallCampaign) : FrameLayout(emmaController.currentActivity) {

    /**
     * Child views are created with this activity, and show() and close() attach to and detach from
     * its android.R.id.content view.
     */
    private val currentActivity: Activity = emmaController.currentActivity
    private var adBallImage: ImageView? = null
    private var closeAdBall: TextView? = null
    private var closeParams: LayoutParams? = null
    private var closeBackground: View? = null
    private var adBallWebView: EMMAWebView? = null
    private var webViewLayout: LinearLayout? = null
    /**
     * imageSize and bottomSpace stay 0 until show() sets them, so the add and prepare methods must
     * run after that or every size they compute is 0.
     */
    private var imageSize: Int = 0
    /**
     * Passed unchanged to every sendImpression and sendClick call here.
     */
    private val communicationId = 4
    private var bottomSpace: Int = 0
    /**
     * Set once a drag passes the 10 px threshold; ACTION_UP reads it to tell a tap from a drag.
     */
    private var moving: Boolean = false
    /**
     * True while the web panel is open; set by showContent and cleared by closeContent or by any
     * real drag.
     */
    private var showingContent: Boolean = false
    /**
     * True while the ball's centre is below the top of the bottom close strip.
     */
    private var inTrash: Boolean = false
    /**
     * Ball position saved by showContent before it moves the ball, restored by closeContent.
     */
    private var lastXPos: Float = 0f
    private var lastYPos: Float = 0f
    /**
     * Full display size in pixels, read in show() and used for edge snapping and the close-zone
     * test.
     */
    private var screenHeight: Int = 0
    private var screenWidth: Int = 0

    /**
     * Builds the bottom close target: a full-width gradient strip imageSize + 4 * bottomSpace
     * tall, then an imageSize square "x" button raised 2 * bottomSpace. The strip is added first
     * so the button draws over it, and tag 1 marks the resting state read by setCloseButtonShape.
     */
    private fun addCloseAdBallView() {
        closeAdBall = TextView(currentActivity)
        closeAdBall!!.text = "x"
        closeAdBall!!.typeface = Typeface.SANS_SERIF
        closeAdBall!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        closeAdBall!!.setTextColor(Color.BLACK)
        closeAdBall!!.gravity = Gravity.CENTER
        closeAdBall!!.tag = 1

        val shape = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(-0x22111112, -0x22111112, -0x11000001))
        // Half the side rounds the square into a circle, e.g. imageSize 198 gives radius 99.
        shape.cornerRadius = (imageSize / 2).toFloat()
        setDrawableAsBackground(shape)

        closeBackground = View(currentActivity)
        val backgroundShape = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(0x66000000, 0x33000000, Color.TRANSPARENT))
        backgroundShape.cornerRadius = 0f
        closeBackground!!.background = backgroundShape

        // Kept in a field so updateViewLayout can reapply it while dragging changes the button
        // shape.
        closeParams = LayoutParams(imageSize, imageSize, Gravity.BOTTOM or Gravity.CENTER)
        closeParams!!.bottomMargin = bottomSpace * 2

        val params = LayoutParams(LayoutParams.MATCH_PARENT, imageSize + bottomSpace * 4, Gravity.BOTTOM or Gravity.CENTER)
        addView(closeBackground, params)
        addView(closeAdBall, closeParams)
    }

    /**
     * The ball is added after the close views so it draws above them; the top margin keeps a
     * top-placed ball below the status bar.
     */
    private fun addImage() {
        adBallImage = ImageView(currentActivity)
        adBallImage!!.scaleType = ImageView.ScaleType.FIT_CENTER
        adBallImage!!.setOnTouchListener(AdBallTouchListener())

        val params = LayoutParams(imageSize, imageSize, getGravityForLocation(campaign))
        params.topMargin = emmaController.appController.statusBarHeight
        addView(adBallImage, params)
    }

    /**
     * Flies the ball onto the close button. The offset is half the absolute difference between the
     * button's width and imageSize, so it is 0 when they match. Both calls to animate() return the
     * same ViewPropertyAnimator, so X and Y move together and the listener's onAnimationEnd closes
     * the view when they finish.
     */
    private fun closeAdBallWithAnimation(view: View) {
        val distance = (closeAdBall!!.width - imageSize)
        val finalPos = if (distance < 0) distance * -1 else distance

        view.animate().translationXBy(closeAdBall!!.x + finalPos / 2 - view.x).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                close()
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
        view.animate().translationYBy(closeAdBall!!.y + finalPos / 2 - view.y)
    }

    /**
     * Animates the ball back by the difference to the saved position and hides the panel with
     * INVISIBLE; the loaded page is left in the web view.
     */
    private fun closeContent() {
        showingContent = false

        adBallImage?.let {
            it.animate().translationXBy(lastXPos - it.x)
            it.animate().translationYBy(lastYPos - it.y)
        }

        setWebViewVisibility(View.INVISIBLE)

    }

    /**
     * Unknown location values fall back to LEFT and CENTER; e.g. horizontal 1 with vertical 2
     * gives BOTTOM | RIGHT.
     */
    @SuppressLint("RtlHardcoded")
    private fun getGravityForLocation(campaign: EMMAAdBallCampaign): Int {
        val hGravity: Int = when (campaign.horizontalLocation) {
            0 -> Gravity.LEFT
            1 -> Gravity.RIGHT
            else -> Gravity.LEFT
        }

        val vGravity: Int = when (campaign.verticalLocation) {
            0 -> Gravity.TOP
            1 -> Gravity.CENTER
            2 -> Gravity.BOTTOM
            else -> Gravity.CENTER
        }

        return vGravity or hGravity
    }

    /**
     * Stacks, top to bottom, a clickable area covering the status bar and the parked ball that
     * closes the panel, an upward arrow, a 3 px separator and the web view in the remaining
     * height. The stack is added after the ball, so it would cover it unless setWebViewVisibility
     * brings the ball forward.
     */
    private fun prepareWebView() {
        webViewLayout = LinearLayout(currentActivity)
        webViewLayout!!.orientation = LinearLayout.VERTICAL

        val closeView = View(currentActivity)
        closeView.setOnClickListener { closeContent() }

        // Integer division runs first, so bottomSpace 45 adds 30 and 31 adds 20; the ball parked
        // by showContent ends bottomSpace / 3 above the arrow.
        webViewLayout!!.addView(closeView, LinearLayout.LayoutParams.MATCH_PARENT, imageSize + emmaController.appController.statusBarHeight + bottomSpace / 3 * 2)

        val triangle = ArrowView(currentActivity)
        webViewLayout!!.addView(triangle, LinearLayout.LayoutParams.MATCH_PARENT, imageSize / 5)

        val separator = View(currentActivity)
        separator.setBackgroundColor(-0x222223)
        webViewLayout!!.addView(separator, LinearLayout.LayoutParams.MATCH_PARENT, 3)

        adBallWebView = EMMAWebView(currentActivity)
        adBallWebView!!.setClient(EMMAAdBallWebViewClient(currentActivity))
        webViewLayout!!.addView(adBallWebView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        addView(webViewLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Up enlarges the button to 1.1 and darkens it; down scales to 0.9 and lightens it. The scale
     * animation starts only when the tag changes state, so repeated move events in the same zone
     * do not restart it, and fillAfter keeps the scaled size.
     */
    private fun setCloseButtonShape(up: Boolean, cornerRadius: Int) {
        // The tag keeps the button state: 1 at rest, 0 enlarged over the trash area
        val tag = closeAdBall!!.tag as Int
        val shape: GradientDrawable
        if (up) {
            if (tag == 1) {
                val scale = ScaleAnimation(1f, 1.1f, 1f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f)
                scale.fillAfter = true
                scale.duration = 200
                closeAdBall!!.startAnimation(scale)
            }

            closeAdBall!!.tag = 0

            closeAdBall!!.setTextColor(Color.WHITE)
            shape = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(Color.BLACK, -0x56000000, 0x66000000))
        } else {
            if (tag == 0) {
                val scale = ScaleAnimation(1f, 0.9f, 1f, 0.9f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f)
                scale.fillAfter = true
                scale.duration = 200
                closeAdBall!!.startAnimation(scale)
            }

            closeAdBall!!.tag = 1

            closeAdBall!!.setTextColor(Color.BLACK)
            shape = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(-0x44000001, -0x22000001, Color.WHITE))
        }
        shape.cornerRadius = cornerRadius.toFloat()

        setDrawableAsBackground(shape)
    }

    /**
     * Null-safe so it does nothing once close() has cleared the button.
     */
    private fun setDrawableAsBackground(drawable: Drawable) {
        closeAdBall?.background = drawable
    }

    /**
     * Applies the visibility to the panel and each direct child. When shown, the ball is brought
     * in front of the later-added panel and the panel gets a dim background; otherwise the
     * background is transparent. With no panel yet, the ball is hidden instead.
     */
    private fun setWebViewVisibility(visibility: Int) {
        if (webViewLayout != null) {
            webViewLayout!!.visibility = visibility
            val childrenCount = webViewLayout!!.childCount
            for (i in 0 until childrenCount) {
                val child = webViewLayout!!.getChildAt(i)
                child?.visibility = visibility
            }

            if (visibility == View.VISIBLE) {
                adBallImage?.bringToFront()
                webViewLayout!!.setBackgroundColor(-0x56000000)
            } else {
                webViewLayout!!.setBackgroundColor(Color.TRANSPARENT)
            }
        } else {
            adBallImage?.visibility = View.GONE
        }
    }

    /**
     * For a web address, saves the ball position, moves it to the horizontal centre just below the
     * status bar, loads the URL and opens the panel; e.g. screenWidth 1080 and imageSize 198 give
     * target x 441. Otherwise the URL goes to the link controller and the view closes.
     */
    private fun showContent(view: View) {
        if (EMMAUrlUtils.isWebAddress(campaign.campaignUrl)) {
            showingContent = true
            lastXPos = view.x
            lastYPos = view.y

            view.animate().translationXBy((screenWidth - imageSize) / 2 - view.x)
            view.animate().translationYBy(bottomSpace / 3 + emmaController.appController.statusBarHeight - view.y)

            adBallWebView?.update(campaign.campaignUrl, true)

            setWebViewVisibility(View.VISIBLE)

        } else {
            val linkController = EMMALinkController(context)
            linkController.execute(campaign.campaignUrl)
            // Only DEEPLINK mode sends the click here; TAP mode clicks are sent by the touch
            // listener before this runs.
            if (campaign.clickMode?.type === EMMAClickMode.Type.DEEPLINK)
                emmaController.campaignController.sendClick(communicationId, campaign)
            close()
        }
    }

    /**
     * Hides, detaches from the content view, removes the children and nulls their fields so later
     * null-safe calls do nothing, then reports closure.
     */
    fun close() {
        visibility = View.GONE
        (currentActivity.findViewById<View>(android.R.id.content) as ViewGroup?)?.removeView(this)

        adBallImage?.let { image -> this.removeView(image) }
        closeAdBall?.let { button -> this.removeView(button) }
        closeBackground?.let { background -> this.removeView(background) }
        webViewLayout?.let { webViewLayout -> this.removeView(webViewLayout) }

        adBallImage = null
        closeAdBall = null
        closeBackground = null
        webViewLayout = null

        removeAllViews()

        emmaController.campaignController.invokeCloseInAppMessage(campaign)
    }

    /**
     * Nothing is visible until the image arrives; the view is attached and reported as shown
     * straight away.
     */
    fun show() {
        val logMessage: String
        if (EMMAUtils.isValidActivityAtRuntime(currentActivity)) {
            this.visibility = View.GONE

            val metrics = DisplayMetrics()
            currentActivity.windowManager.defaultDisplay.getMetrics(metrics)
            screenWidth = metrics.widthPixels
            screenHeight = metrics.heightPixels

            // densityDpi / 160 turns dp into pixels: at 480 dpi, 66 dp is 198 px and 15 dp is 45
            // px.
            imageSize = (66.0f * (resources.displayMetrics.densityDpi / 160f)).toInt()
            bottomSpace = (15.0f * (resources.displayMetrics.densityDpi / 160f)).toInt()

            addCloseAdBallView()
            addImage()
            prepareWebView()

            setWebViewVisibility(View.GONE)
            adBallImage!!.visibility = View.GONE
            closeAdBall!!.visibility = View.GONE
            closeBackground!!.visibility = View.GONE

            EMMAImageController.loadCropImage(currentActivity, campaign.imageURL) { drawable ->
                if (EMMAUtils.isValidActivityAtRuntime(currentActivity)) {
                    adBallImage?.setImageDrawable(drawable)
                    adBallImage?.visibility = View.VISIBLE
                    visibility = View.VISIBLE
                    setWebViewVisibility(View.GONE)
                    closeAdBall?.visibility = View.GONE
                    closeAdBall?.clearAnimation()
                    closeBackground?.visibility = View.GONE
                }
            }

            val group = (currentActivity.findViewById<ViewGroup>(android.R.id.content))
            // Index 0 puts the view behind its siblings with MATCH_PARENT (-1) in both directions.
            // bringToFront then moves it to the top of the draw order, except in a LinearLayout,
            // where that call would change the layout order instead.
            group.addView(this, 0, ViewGroup.LayoutParams(-1, -1))
            if (!(group is LinearLayout)) {
                this.bringToFront()
            }

            // Both reports fire right after attaching, before the image has loaded.
            emmaController.campaignController.invokeShownInAppMessage(campaign)
            emmaController.campaignController.sendImpression(communicationId, campaign)
            logMessage = String.format("Showing adball with url:%s and id %s", campaign.campaignUrl, campaign.campaignID)
        } else {
            logMessage = "The adball will not be shown in a null context or in activity finished or destroyed"
        }
        EMMALog.d(logMessage)
    }

    /**
     * Fills a triangle with its apex at top centre and a base as wide as twice its height, in the
     * separator's colour.
     */
    inner class ArrowView(context: Context) : View(context) {

        private val paint = Paint()
        private val path = Path()

        init {
            paint.color = -0x222223
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
        }

        public override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            val width = canvas.width
            val height = canvas.height

            path.moveTo((width / 2).toFloat(), 0f)
            path.lineTo((width / 2 + height).toFloat(), height.toFloat())
            path.lineTo((width / 2 - height).toFloat(), height.toFloat())
            path.close()

            canvas.drawPath(path, paint)
        }
    }

    /**
     * Forwards clicks inside the page as campaign clicks and closes the view once a deep link
     * loads.
     */
    private inner class EMMAAdBallWebViewClient(context: Context) : EMMAWebViewClient(context, campaign.clickMode) {
        override fun onClickEvent() {
            emmaController.campaignController.sendClick(communicationId, campaign)
        }

        override fun onDeepLinkLoaded() {
            close()
        }
    }

    /**
     * Tracks the ball's start position in its parent and the raw touch point from ACTION_DOWN,
     * then moves, taps, snaps or closes on later events.
     */
    private inner class AdBallTouchListener : OnTouchListener {

        private var initialTouchY: Float = 0.toFloat()
        private var initialTouchX: Float = 0.toFloat()
        private var initialY: Int = 0
        private var initialX: Int = 0

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    val pos = IntArray(2)
                    view.getLocationInWindow(pos)
                    // The ball is moved in its parent's coordinates, so the parent's own place in
                    // the window, below the status or action bar, is taken off.
                    val parentPos = IntArray(2)
                    (view.parent as View).getLocationInWindow(parentPos)
                    initialX = pos[0] - parentPos[0]
                    initialY = pos[1] - parentPos[1]
                    initialTouchX = motionEvent.rawX
                    initialTouchY = motionEvent.rawY
                    // A drag may start, so the close target is shown and an open panel is hidden.
                    closeAdBall?.visibility = View.VISIBLE
                    closeBackground!!.visibility = View.VISIBLE
                    if (showingContent) {
                        setWebViewVisibility(View.INVISIBLE)
                    }
                    moving = false
                }
                MotionEvent.ACTION_UP -> {
                    // A release in the close zone leaves the target visible so the ball can fly
                    // into it.
                    if (!inTrash) {
                        closeAdBall?.visibility = View.INVISIBLE
                        closeAdBall?.clearAnimation()
                        closeBackground!!.visibility = View.INVISIBLE
                    }
                    // While content is open, any release closes it, so tapping the ball again
                    // collapses the panel.
                    if (showingContent) {
                        closeContent()
                    } else {
                        // A release below the movement threshold counts as a tap: TAP mode sends
                        // the click, then showContent runs.
                        if (!moving) {
                            campaign.clickMode?.let {
                                if (it.type === EMMAClickMode.Type.TAP) {
                                    emmaController.campaignController.sendClick(communicationId, campaign)
                                }
                            }
                            showContent(view)
                        } else {
                            if (inTrash) {
                                closeAdBallWithAnimation(view)
                            } else {
                                // Snap to the nearest horizontal edge
                                val finalPos = if (view.x > (screenWidth - imageSize) / 2)
                                    (screenWidth - imageSize - view.x)
                                else
                                    -view.x
                                // E.g. screenWidth 1080 and imageSize 198 put the midpoint at 441;
                                // a ball at x 600 moves by 282 to 882, against the right edge.
                                view.animate().translationXBy(finalPos)
                            }
                        }
                    }
                    // Cleared so the next gesture starts as a tap.
                    moving = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val xDiff = motionEvent.rawX - initialTouchX
                    val yDiff = motionEvent.rawY - initialTouchY

                    // Position comes from the place in the parent taken at ACTION_DOWN plus the raw
                    // finger offset, so the ball keeps its grab point instead of jumping to the
                    // finger.
                    view.x = initialX + xDiff
                    view.y = initialY + yDiff

                    // Combined offset over 10 px counts as a drag; smaller jitter still lets
                    // ACTION_UP treat the gesture as a tap.
                    if (abs(xDiff) + abs(yDiff) > 10) {
                        moving = true
                        // At 480 dpi the strip is 198 + 180 = 378 px tall; with screenHeight 1920
                        // the line is 1542, so a ball at y 1450, centre 1549, enters the close
                        // zone.
                        if (view.y + imageSize / 2 > screenHeight - (closeBackground?.height ?: 0)) {
                            inTrash = true
                            // The corner radius is half of 1.3 * imageSize, e.g. 128 for imageSize
                            // 198.
                            val cornerRadius = (imageSize * 1.3f).toInt()
                            setCloseButtonShape(true, cornerRadius / 2)
                            updateViewLayout(closeAdBall, closeParams)
                        } else if (inTrash) {
                            inTrash = false
                            setCloseButtonShape(false, imageSize / 2)
                            updateViewLayout(closeAdBall, closeParams)
                        }
                        // A real drag drops the open-content state, so the release snaps the ball
                        // instead of calling closeContent.
                        showingContent = false
                    }
                }
                else -> return false
            }
            // Consumes down, up and move so the whole gesture comes to this listener.
            return true
        }
    }
}
