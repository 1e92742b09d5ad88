/*
 * Steers a WebView's navigations and reports clicks according to the configured click mode. Web
 * addresses are loaded in the same view, and any other URL goes to deeplink handling, which passes
 * it to the link controller. onPageStarted and onPageFinished track the latest started URL and
 * whether the first page has finished, and the CHANGE_URL check reads both. Subclasses supply the
 * click and deeplink callbacks.
 */
package io.emma.android.net

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import io.emma.android.controllers.EMMALinkController
import io.emma.android.model.EMMAClickMode
import io.emma.android.utils.EMMALog
import io.emma.android.utils.EMMAUrlUtils

abstract class EMMAWebViewClient(private val context: Context, private val clickMode: EMMAClickMode?) : WebViewClient() {

    private var lastUrlLoaded = ""
    /**
     * Stays true until the first page finishes, so the initial load never counts as a CHANGE_URL
     * click.
     */
    private var isFirstUrlLoaded = true

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        lastUrlLoaded = url
    }

    override fun onPageFinished(view: WebView, url: String) {
        isFirstUrlLoaded = false
    }

    abstract fun onClickEvent()

    abstract fun onDeepLinkLoaded()

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(view, request.url.toString())
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Anything that is not a web address is treated as a deeplink.
        if (!EMMAUrlUtils.isWebAddress(url)) {
            // Handle deeplink.
            processDeeplink(url)
            return true
        }

        // Loading here and returning true keeps navigation inside this view and lets onUrlLoaded
        // inspect every web navigation.
        view.loadUrl(url)

        onUrlLoaded(url)

        return true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        EMMALog.e("An error has occurred when trying to load the url: ${view.url}")
        EMMALog.e(error.description.toString())
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        EMMALog.e("An HTTP error has occurred when trying to load the url: ${view.url}")
        EMMALog.e(errorResponse.reasonPhrase)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        EMMALog.e(error.toString())
    }

    private fun onUrlLoaded(url: String) {
        clickMode?.let {
            when {
                // CHANGE_URL fires when a later navigation targets a host or path other than the
                // last started page, for example moving from site.com/a to site.com/b. CUSTOM_URL
                // fires when the target matches ctaUrl.
                it.type == EMMAClickMode.Type.CHANGE_URL && !isFirstUrlLoaded && !EMMAUrlUtils.areEqualsUrls(url, lastUrlLoaded) -> onClickEvent()
                it.type == EMMAClickMode.Type.CUSTOM_URL && it.ctaUrl != null && EMMAUrlUtils.areEqualsUrls(it.ctaUrl, url) -> onClickEvent()
            }
        }
    }

    private fun processDeeplink(url: String) {
        // The close URL skips the link controller and the DEEPLINK click, but onDeepLinkLoaded
        // still runs.
        if (!isStartViewClose(url)) {
            EMMALinkController(context).execute(url)
            if (clickMode != null && clickMode.type == EMMAClickMode.Type.DEEPLINK) {
                onClickEvent()
            }
        }

        // This is checked on its own so that a ctaUrl set to a non-web link also counts as a
        // click.
        if (clickMode != null && clickMode.type == EMMAClickMode.Type.CUSTOM_URL && clickMode.ctaUrl != null && EMMAUrlUtils.areEqualsUrls(clickMode.ctaUrl, url)) {
            onClickEvent()
        }

        onDeepLinkLoaded()
    }

    private fun isStartViewClose(url: String): Boolean {
        return EMMAUrlUtils.areEqualsUrls("scheme://startview/close", url)
    }
}
