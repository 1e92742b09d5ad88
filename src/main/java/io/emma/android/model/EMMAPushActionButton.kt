/*
 * Holds push notification action buttons that Gson reads from a JSON array.
 */
package io.emma.android.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.emma.android.utils.EMMALog

class EMMAPushActionButton constructor(

    @SerializedName("id")
    val id: String,

    @SerializedName("text")
    val text: String,

    @SerializedName("act")
    val action: String
) {

    companion object {

        @JvmStatic
        fun parse(s: String?): List<EMMAPushActionButton>{
            try {
                s?.let {
                    val type = object : TypeToken<List<EMMAPushActionButton>>() {}.type
                    return Gson().fromJson<List<EMMAPushActionButton>>(s, type)
                }
            } catch (e: Exception) {
                EMMALog.e(e);
            }
            return listOf()
        }
    }
}
