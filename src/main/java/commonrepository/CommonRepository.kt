/*
 * Pulls app settings into the SDK's preferences and posts diagnostics, each as a ChatApi.request
 * on the IO dispatcher. Both results pass through decode, which applies a transform to a
 * successful JSON answer. A RuntimeException from that transform, such as asJsonObject's
 * IllegalStateException on a non-object, becomes Error(-1).
 */
package commonrepository

import android.app.Application
import com.google.gson.JsonElement
import com.zoho.livechat.android.api.ChatApi
import debuginfo.DebugInfoData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import result.SalesIQResult

/** Turns a server answer into [T]; an answer of another shape becomes an Error. */
internal inline fun <T> SalesIQResult<JsonElement>.decode(transform: (JsonElement) -> T): SalesIQResult<T> =
    when (this) {
        is SalesIQResult.Success -> try {
            SalesIQResult.Success(transform(data))
        } catch (e: RuntimeException) {
            SalesIQResult.Error(-1, e.message, e)
        }
        is SalesIQResult.Error -> this
    }

class CommonRepository private constructor() {

    /** GET /settings, kept in [ChatApi.preferences] under the keys the SDK reads. */
    suspend fun fetchSettings(): SalesIQResult<Unit> = withContext(Dispatchers.IO) {
        ChatApi.request("GET", "/settings").decode { json ->
            val settings = json.asJsonObject
            val editor = ChatApi.preferences().edit()
            // JSON null counts as absent, and an absent key leaves its stored value as it was.
            fun value(key: String) = settings.get(key)?.takeUnless { it.isJsonNull }
            listOf("fileSharingEnabled", "voiceMessageEnabled", "multipleChatRestricted").forEach { key ->
                value(key)?.let { editor.putBoolean(key, it.asBoolean) }
            }
            // E.g. {"Copy":true} is stored as action_Copy=true, which is the key
            // MessagesRepository.isMessageActionEnabled reads.
            value("messageActions")?.asJsonObject?.entrySet()?.forEach { (name, enabled) ->
                editor.putBoolean("action_$name", enabled.asBoolean)
            }
            value("feedbackExpiryMinutes")?.let { editor.putInt("feedbackExpiryMinutes", it.asInt) }
            value("departments")?.let { editor.putString("departments", it.toString()) }
            value("appId")?.let { editor.putString("app_id", it.asString) }
            // This is reached only when every value had the right type. Otherwise the
            // RuntimeException skips apply, nothing is stored and decode returns an Error.
            editor.apply()
        }
    }

    suspend fun logDebugInfo(data: DebugInfoData): SalesIQResult<Unit> = withContext(Dispatchers.IO) {
        ChatApi.request("POST", "/debug-info", data).decode { }
    }

    companion object {
        private val instance by lazy { CommonRepository() }

        /**
         * Every call returns the same lazily created instance.
         */
        fun getInstance(application: Application? = null): CommonRepository = instance
    }
}
