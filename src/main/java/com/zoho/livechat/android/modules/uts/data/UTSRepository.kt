/*
 * Sends trigger requests to the chat service as a POST to /triggers on the IO dispatcher and
 * decodes the reply as a JSON object. One instance is created lazily and shared; getInstance
 * ignores its application argument.
 */
package com.zoho.livechat.android.modules.uts.data

import android.app.Application
import com.google.gson.JsonObject
import com.zoho.livechat.android.api.ChatApi
import commonrepository.decode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import result.SalesIQResult

/** Triggers (UTS) of the chat service. */
class UTSRepository private constructor() {

    suspend fun initiateTrigger(triggerId: String?, chid: String, preview: Boolean): SalesIQResult<JsonObject> =
        withContext(Dispatchers.IO) {
            ChatApi.request("POST", "/triggers", mapOf("chid" to chid, "triggerId" to triggerId, "preview" to preview))
                .decode { it.asJsonObject }
        }

    companion object {
        private val instance by lazy { UTSRepository() }

        fun getInstance(application: Application? = null): UTSRepository = instance
    }
}
