/*
 * Reads the app's own manifest through PackageManager, to tell whether a service class is declared
 * and to get the application meta-data; it also holds the warning texts for a missing push
 * service.
 */
package io.emma.android.utils

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * What the app declares in its manifest.
 */
object ManifestInfo {

    @JvmStatic
    fun checkIfServiceInManifest(context: Context, service: Class<*>): Boolean = try {
        // getServiceInfo throws NameNotFoundException for a component the manifest lacks, so
        // reaching the next line means the service is declared; flags 0 asks for no extra data.
        context.packageManager.getServiceInfo(ComponentName(context, service), 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    val fcmPushMisconfigured: String
        get() = "EMMAFcmMessagingService is not declared in the manifest: FCM messages will not reach the SDK"

    @JvmStatic
    val hmsPushMisconfigured: String
        get() = "EMMAHmsMessagingService is not declared in the manifest: HMS messages will not reach the SDK"

    /**
     * The meta-data of the application element, or null when it can't be read.
     */
    @JvmStatic
    fun getApplicationMetadata(context: Context): Bundle? = try {
        // metaData is null when the application element has no meta-data, so a null result can
        // mean either that or a failed lookup.
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    } catch (e: PackageManager.NameNotFoundException) {
        EMMALog.e(e)
        null
    }
}
