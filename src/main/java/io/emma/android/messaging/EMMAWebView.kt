/*
 * Hosts a WebView inflated from a layout and decides how a URL is opened. Every constructor
 * inflates the layout and looks up the inner WebView. Touch interception tells taps from drags and
 * reports taps through WebViewInteraction without taking events from the WebView. update() loads
 * web addresses in the WebView, requiring setClient first, and passes other URLs to the link
 * controller, then tells the client a deep link was handled.
 */
package io.emma.android.messaging

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout

import io.emma.android.R
import io.emma.android.controllers.EMMALinkController
import io.emma.android.net.EMMAWebViewClient
import io.emma.android.utils.EMMAUrlUtils

class EMMAWebView : RelativeLayout {

    private var webview: WebView? = null
    private var webViewClient: EMMAWebViewClient? = null
    private var webViewInteraction: WebViewInteraction? = null

    private var isOnClick: Boolean = false
    private var mDownX: Float = 0.toFloat()
    private var mDownY: Float = 0.toFloat()
    /**
     * Movement in pixels on either axis beyond which a touch counts as a drag, not a tap.
     */
    private val SCROLL_THRESHOLD: Float = 10f

    companion object {

        /**
         * Shared by all instances through the companion; not read in this class.
         */
        @JvmStatic
        var campaignId: String? = null
    }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }


    private fun init() {
        inflate(context, R.layout.emma_webview, this)
        webview = findViewById(R.id.emma_webview)
        webview!!.setWebChromeClient(WebChromeClient())
    }


    /**
     * Always returns false, so children still receive every event. Example: down at (100,100),
     * move to (105,112): dy 12 > 10 clears the flag, so no click on release.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                mDownX = ev.x
                mDownY = ev.y
                isOnClick = true
            }
            // A cancel with the flag still set is reported as a click, just like a release.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (isOnClick) {
                    if (webViewInteraction != null && webViewInteraction != null) {
                        webViewInteraction!!.onClick()
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (isOnClick && (Math.abs(mDownX - ev.x) > SCROLL_THRESHOLD || Math.abs(mDownY - ev.y) > SCROLL_THRESHOLD)) {
                    isOnClick = false
                }
            }
        }
        return false
    }

    public fun setClient(client: EMMAWebViewClient) {
        webViewClient = client
    }

    public fun setInteractionClick(interactionClick: WebViewInteraction) {
        webViewInteraction = interactionClick
    }


    public interface WebViewInteraction {

        fun onClick()
    }

    fun update(url: String, overlayMode: Boolean) {

        if (EMMAUrlUtils.isWebAddress(url)) {
            if (webview != null) {
                val settings = webview!!.settings

                // Overlay mode adds zoom controls and a wide, overview-fitted viewport on top of
                // the common settings.
                if(overlayMode) {
                    settings.setBuiltInZoomControls(true)
                    settings.setSupportZoom(true)
                    settings.setLoadWithOverviewMode(true)
                    settings.setUseWideViewPort(true)
                }

                settings.setJavaScriptEnabled(true)
                settings.setDomStorageEnabled(true)
                // LOAD_NO_CACHE makes every load fetch from the network.
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
                webview!!.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
                webview!!.setVerticalScrollBarEnabled(true)
                // Throws if setClient was never called, because of the non-null assertion.
                webview!!.setWebViewClient(webViewClient!!)
                webview!!.loadUrl(url)
                webview!!.requestFocus(View.FOCUS_DOWN)
            }
        } else {
            // URLs that are not web addresses are passed to EMMALinkController; the client's
            // deep-link callback runs only if a client was set.
            EMMALinkController(context).execute(url)
            webViewClient?.let {
                it.onDeepLinkLoaded()
            }
        }
    }
}
