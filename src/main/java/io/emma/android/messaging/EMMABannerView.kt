/*
 * Shows a campaign image as a banner inside the current activity's view tree. show() checks the
 * activity, builds an ImageView as wide as the screen with a fixed aspect ratio, then inserts this
 * FrameLayout either into a parent id given in the params or into the content root, at top or
 * bottom with padding offsets. A Handler posted while building makes the image visible, reports
 * impression and shown events, and may schedule closeBanner after the campaign's time. parentView
 * records the container the banner went into, so closeBanner can remove it, and detaching cancels
 * pending callbacks.
 */
package io.emma.android.messaging

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.drawerlayout.widget.DrawerLayout

import io.emma.android.R
import io.emma.android.controllers.EMMAController
import io.emma.android.controllers.EMMAImageController
import io.emma.android.model.EMMABannerCampaign
import io.emma.android.model.EMMABannerParams
import io.emma.android.utils.EMMALog
import io.emma.android.utils.EMMAUrlUtils
import io.emma.android.utils.EMMAUtils

/**
 * Internal class to add banners.
 */
@SuppressLint("ViewConstructor")
internal class EMMABannerView(
        private val currentActivity: Activity,
        private val emmaController: EMMAController,
        private val bannerCampaign: EMMABannerCampaign,
        private val bannerParams: EMMABannerParams
) : FrameLayout(currentActivity) {

    /**
     * Passed with every impression and click report sent for this banner.
     */
    private val communicationId = 5

    /**
     * Set by prepareBannerView; holds the posted showBanner and the delayed hideBanner so
     * onDetachedFromWindow can cancel both.
     */
    private var handlerBanner: Handler? = null
    private var imageBanner: ImageView? = null
    /**
     * Container the banner was added to, set by chooseParentView or showIntoParentId; read by
     * addViewsAtFront and removeCurrentView.
     */
    private var parentView: ViewGroup? = null

    /**
     * Pixel size computed in prepareBannerView; addBannerBottom reads bannerHeight, so
     * prepareBannerView must run before placement.
     */
    private var bannerHeight = 0f
    private var bannerWidth = 0f


    private val hideBanner = Runnable { closeBanner() }

    /**
     * Runs on the handler after show() has attached the view, so impression and shown events are
     * sent only once the image is made visible.
     */
    private val showBanner = Runnable {
        imageBanner?.visibility = View.VISIBLE
        emmaController.campaignController.sendImpression(communicationId, bannerCampaign)
        emmaController.campaignController.invokeShownInAppMessage(bannerCampaign)

        val bannerSeconds = bannerCampaign.bannerTime
        // A time of zero or less schedules nothing, so the banner stays until clicked or closed;
        // for example 8 seconds becomes a delay of 8000 ms.
        if (bannerSeconds > 0) {
            handlerBanner?.postDelayed(hideBanner, (bannerSeconds * 1000).toLong())
        }
    }

    /**
     * A negative offsetBottom is treated as 0; with no offset the image is pinned by gravity,
     * otherwise top padding places it above the screen bottom.
     */
    private fun addBannerBottom(rootView: ViewGroup, newParams: ViewGroup.LayoutParams) {
        run {
            // Get the offsets.
            val offsetBottom = if (bannerParams.offsetBottom > 0) bannerParams.offsetBottom else 0
            if (offsetBottom == 0) {
                (imageBanner?.layoutParams as? FrameLayout.LayoutParams)?.let { layoutParams ->
                    layoutParams.gravity = Gravity.BOTTOM
                }
                addViewToParent(rootView, newParams)

                //As we add a new view after inflating the layout and we don't have forced to reorder, we bring the current views to front
                addViewsAtFront()
            } else {
                // Example: screen height 2000, banner height 185, status bar 60, offset 100 gives
                // top padding 2000 - 345 = 1655, so the image's bottom ends 100 px above the
                // screen bottom.
                val divPadding = (EMMAUtils.getScreenHeight(currentActivity) - (bannerHeight + emmaController.appController.statusBarHeight + offsetBottom)).toInt()
                addBannerWithPadding(rootView, newParams, divPadding)
            }
        }
    }

    /**
     * A negative offsetTop is replaced by the bar's height when a toolbar or app bar was found, so
     * the banner sits just below it.
     */
    private fun addBannerOnTop(barComponent: View?, rootView: ViewGroup, newParams: ViewGroup.LayoutParams) {
        var divTopUser = bannerParams.offsetTop
        if (divTopUser < 0 && barComponent != null) {
            divTopUser = barComponent.height
        }

        //Check if the view isn't null
        (imageBanner?.layoutParams as? FrameLayout.LayoutParams)?.let { layoutParams ->
            layoutParams.gravity = Gravity.TOP
        }
        addBannerWithPadding(rootView, newParams, divTopUser)
    }

    /**
     * Only top padding is set on this full-size frame, which shifts the image down by divPadding
     * pixels.
     */
    private fun addBannerWithPadding(rootView: ViewGroup, newParams: ViewGroup.LayoutParams, divPadding: Int) {
        setPadding(0, divPadding, 0, 0)
        addViewToParent(rootView, newParams)

        //As we add a new view after inflating the layout and we don't have forced to reorder, we bring the current views to front
        addViewsAtFront()
    }

    /**
     * When the strip view is present in the root it occupies index 0, so the app's main layout is
     * taken from index 1; that child must be a ViewGroup or the cast throws.
     */
    private fun addViewToParent(rootView: ViewGroup, newParams: ViewGroup.LayoutParams) {
        val childAt = if (stripIsAdded(rootView)) 1 else 0
        val incrementChildAt = rootView.getChildAt(childAt)
        chooseParentView(incrementChildAt as ViewGroup, rootView, newParams)
    }

    /**
     * Requires parentView to have been set by chooseParentView, because of the non-null
     * assertions.
     */
    private fun addViewsAtFront() {
        for (i in 0 until this.parentView!!.childCount) {
            parentView!!.getChildAt(i).bringToFront()
        }
    }

    /**
     * If the main layout is, or directly contains, a DrawerLayout, the banner goes into the main
     * layout instead of the content root; index 0 places it first among the siblings.
     */
    private fun chooseParentView(mainLayout: ViewGroup, rootView: ViewGroup, newParams: ViewGroup.LayoutParams) {
        this.parentView = if (existsDrawerLayout(mainLayout)) mainLayout else rootView
        this.parentView!!.addView(this, 0, newParams)
    }

    /**
     * Looks only at vg itself and its direct children, not deeper descendants.
     */
    private fun existsDrawerLayout(vg: ViewGroup): Boolean {
        if (vg is DrawerLayout) {
            return true
        }

        for (i in 0 until vg.childCount) {
            val child = vg.getChildAt(i)
            if (child is DrawerLayout) {
                return true
            }
        }
        return false
    }

    /**
     * Look for the component in the actionbar (AppBarLayout or Toolbar)
     *
     * @param vg Viewgroup
     */
    private fun findBarComponent(vg: ViewGroup): ViewGroup? {
        // Depth-first search in child order; returns the first match, or null when none exists.
        var barFound: ViewGroup? = null

        for (i in 0 until vg.childCount) {
            val child = vg.getChildAt(i)

            barFound = when {
                isAppBarLayout(child) || isToolbar(child) -> child as ViewGroup
                child is ViewGroup -> findBarComponent(child)
                else -> null
            }

            if (barFound != null) break
        }
        return barFound
    }

    /**
     * Compares exact class names, so no dependency on those libraries is needed, and subclasses
     * are not matched.
     */
    private fun isAppBarLayout(view: View): Boolean =
            view.javaClass.name == "android.support.design.widget.AppBarLayout" || view.javaClass.name == "com.google.android.material.appbar.AppBarLayout"

    private fun isToolbar(view: View): Boolean =
            view.javaClass.name == "android.support.v7.widget.Toolbar" || view.javaClass.name == "androidx.appcompat.widget.Toolbar" || view.javaClass.name == "android.widget.Toolbar"

    /**
     * A negative id means no parent was configured; otherwise the id must resolve under the
     * content view to a ViewGroup.
     */
    private fun isValidParentId(): Boolean {
        if (bannerParams.parentViewId < 0) return false

        val contentView = currentActivity.findViewById<View>(android.R.id.content)
        val parentView = contentView.findViewById<View>(bannerParams.parentViewId)

        return parentView != null && parentView is ViewGroup
    }

    /**
     * Unlike the external browser path, opening in-app also closes the banner.
     */
    private fun openBannerUrlInApp() {
        emmaController.campaignController.webViewController.showStandardWebView(bannerCampaign, true)
        closeBanner()
    }

    private fun openBannerUrlInChrome() {
        emmaController.campaignController.webViewController.showUrlOnChrome(context, bannerCampaign.campaignUrl)
    }

    /**
     * Aspect ratio is 55/320 on phones and 90/768 on tablets; width becomes the screen width.
     * Example: a 1080 px phone screen gives height 1080 × 55 / 320 = 185.625, truncated to 185 in
     * the layout params.
     */
    private fun prepareBannerView() {
        id = R.id.emma_banner_id

        bannerWidth = 320f
        bannerHeight = 55f
        if (EMMAUtils.isTabletDevice(currentActivity)) {
            bannerWidth = 768f
            bannerHeight = 90f
        }
        val size = bannerHeight / bannerWidth

        bannerWidth = EMMAUtils.getScreenWidth(currentActivity).toFloat()
        bannerHeight = bannerWidth * size

        val newParams = FrameLayout.LayoutParams(bannerWidth.toInt(), bannerHeight.toInt())

        imageBanner = ImageView(currentActivity).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            minimumWidth = bannerWidth.toInt()
            minimumHeight = bannerHeight.toInt()
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.GONE
            setOnClickListener {
                emmaController.campaignController.sendClick(communicationId, bannerCampaign)
                // The in-app path is taken when the campaign asks for a web view or when the URL
                // is not a web address.
                if (bannerCampaign.showOnWebview() || !EMMAUrlUtils.isWebAddress(bannerCampaign.campaignUrl)) {
                    openBannerUrlInApp()
                } else {
                    openBannerUrlInChrome()
                }
            }
        }
        addView(imageBanner, newParams)
        EMMAImageController.loadImage(currentActivity.applicationContext, bannerCampaign.imageURL, imageBanner)

        // Handler() binds to the calling thread's looper, so show() must run on a looper thread;
        // posting defers showBanner until after the current work, including placement.
        handlerBanner = Handler()
        handlerBanner?.post(showBanner)
    }

    /**
     * Does nothing if the banner was never attached.
     */
    private fun removeCurrentView() {
        parentView?.removeView(this)
    }

    private fun removeOnGlobalLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
        viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    /**
     * Re-resolves the parent id; both offsets become padding here, and gravity alone chooses top
     * or bottom.
     */
    private fun showIntoParentId() {
        val contentView = currentActivity.findViewById<View>(android.R.id.content)
        val parentView = contentView.findViewById<View>(bannerParams.parentViewId)

        if (parentView == null || parentView !is ViewGroup) {
            EMMALog.e("Error showing banner: parent id invalid or not is instance of ViewGroup")
            return
        }

        setPadding(0, bannerParams.offsetTop, 0, bannerParams.offsetBottom)

        if (bannerCampaign.showOnTop()) {
            (imageBanner?.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.TOP
        } else {
            (imageBanner?.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM
        }

        // Inserted without explicit layout params, so the parent's defaults apply. Kept, so that
        // closeBanner removes the banner from it.
        this.parentView = parentView
        parentView.addView(this, bannerParams.indexIntoParent)
    }

    /**
     * The banner frame fills the content root; the bar search covers the whole content tree.
     */
    private fun showIntoRoot() {
        val rootView = currentActivity.findViewById<ViewGroup>(android.R.id.content)
        val newParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val barComponent = findBarComponent(rootView)
        if (bannerCampaign.showOnTop()) {
            addBannerOnTop(barComponent, rootView, newParams)
        } else {
            addBannerBottom(rootView, newParams)
        }
    }

    private fun stripIsAdded(vg: ViewGroup): Boolean = vg.findViewById<View>(R.id.emma_strip_id) != null

    /**
     * Hides the banner removing the view
     */
    fun closeBanner() {
        // Reached from the hideBanner timer, the in-app open and any external caller; it reports
        // the hide, hides the image and detaches the view.
        emmaController.campaignController.invokeHideInAppMessage(bannerCampaign)
        imageBanner?.visibility = View.GONE
        removeCurrentView()
    }

    override fun onDetachedFromWindow() {
        // Cancels pending show and hide callbacks so they don't run after the view has left the
        // window.
        if (handlerBanner != null) {
            handlerBanner!!.removeCallbacks(hideBanner)
            handlerBanner!!.removeCallbacks(showBanner)
        }

        super.onDetachedFromWindow()
    }

    /**
     * Add the view into the parent View specified by user or into platform's root view
     */
    fun show() {
        val msg: String

        // For an invalid activity nothing is built or attached; only the log message is written.
        if (!EMMAUtils.isValidActivityAtRuntime(currentActivity)) {
            msg = "The banner will not be shown in a null context or in activity finished or destroyed"
        } else {
            prepareBannerView()

            // A valid configured parent id takes precedence over placement in the root.
            if (isValidParentId()) {
                showIntoParentId()
            } else {
                showIntoRoot()
            }

            msg = "Showing banner with url:${bannerCampaign.campaignUrl} and id ${bannerCampaign.campaignID}"
        }

        EMMALog.d(msg)
    }
}
