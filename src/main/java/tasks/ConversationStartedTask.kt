package tasks

import com.zoho.livechat.android.api.ChatApi
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.launch
import scopes.AppScopes

/** Tells the server, in the background, that a conversation was started. */
class ConversationStartedTask(private val appId: String?) {
    fun start() {
        AppScopes.applicationScope.launch {
            ChatApi.request("POST", "/events", mapOf("event" to "conversation_started", "appId" to appId))
                .onFailure { LiveChatUtil.log("conversation_started event failed: ${it.code} ${it.message}") }
        }
    }
}
