/*
 * Provides URL helpers: a scheme check, query-parameter extraction and a loose equality used to
 * match navigations.
 */
package io.emma.android.utils

import android.net.Uri
import java.net.URI

object EMMAUrlUtils {

    @JvmStatic
    fun isWebAddress(url: String): Boolean {
        return url.startsWith("http://") || url.startsWith("https://")
    }

    @JvmStatic
    fun getUrlParams(uri: Uri): Map<String, String> {
        // Returns an empty map when there is no query, and a repeated name keeps its first value
        // because getQueryParameter returns the first.
        val params = HashMap<String, String>()
        uri.query?.let {
            for (queryName in uri.queryParameterNames) {
                uri.getQueryParameter(queryName)?.let {
                    params[queryName] = it
                }
            }
        }
        return params
    }

    @JvmStatic
    fun areEqualsUrls(url1: String, url2: String): Boolean {
        try {
            val uri1 = URI.create(url1)
            val uri2 = URI.create(url2)

            var host1 = if (uri1.host?.startsWith("www.") == true) uri1.host?.split("www.")?.get(1) else uri1.host
            var host2 = if (uri2.host?.startsWith("www.") == true) uri2.host?.split("www.")?.get(1) else uri2.host

            val path1 = if (uri1.path?.endsWith("/") == true) uri1.path?.substring(0, uri1.path.length - 1) else uri1.path
            val path2 = if (uri2.path?.endsWith("/") == true) uri2.path?.substring(0, uri2.path.length - 1) else uri2.path

            return host1 == host2 && path1 == path2
        } catch (error: Exception) {
            EMMALog.e("Cannot convert URL to URI")
        }
        return false
    }
}
