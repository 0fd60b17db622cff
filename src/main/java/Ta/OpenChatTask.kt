/*
 * Opens a chat on the server in the background and reports the outcome to an OpenChatCallback on
 * the main thread. start launches a coroutine in the application scope that runs open, which posts
 * content, visitorId and messageId to /chats/<chatId>/open and parses the returned chat and
 * message. On success both are saved to their repositories. On failure the stored message with
 * messageId, if there is one, is saved again as a copy with status Failure. The callback runs only
 * after these saves.
 */
package Ta

import com.zoho.livechat.android.api.ChatApi
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import conversationrepository.ConversationsRepository
import json.GsonProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import messagerepository.MessagesRepository
import result.SalesIQResult
import scopes.AppScopes

/** Opens the chat [chatId] on the server with its first message [content]. */
class OpenChatTask(
    private val content: String?,
    private val visitorId: String?,
    private val messageId: String,
    private val chatId: String?,
    private val callback: OpenChatCallback
) {
    /**
     * Returns the launched Job, so a caller can wait for it or cancel it.
     */
    fun start() =
        AppScopes.applicationScope.launch {
            val result = open()
            val messagesRepository = MessagesRepository.getInstance()
            result.onSuccess { (chat, message) ->
                ConversationsRepository.getInstance().saveChat(chat)
                messagesRepository.saveMessage(message)
            }.onFailure {
                messagesRepository.getMessageById(messageId)
                    ?.let { messagesRepository.saveMessage(it.copy(status = Message.Status.Failure)) }
            }
            withContext(Dispatchers.Main) {
                when (result) {
                    is SalesIQResult.Success -> {
                        callback.onChatOpened()
                        callback.onSuccess()
                    }
                    is SalesIQResult.Error -> callback.onError(result.message ?: "", result.code ?: -1, result.message ?: "")
                }
            }
        }

    private fun open(): SalesIQResult<Pair<SalesIQChat, Message>> {
        // A null chatId fails with code -1 before any request is made.
        if (chatId == null) return SalesIQResult.Error(-1, "No chat to open")
        val body = mapOf("content" to content, "visitorId" to visitorId, "messageId" to messageId)
        return try {
            ChatApi.request("POST", "/chats/$chatId/open", body).map { json ->
                val answer = json.asJsonObject
                val gson = GsonProvider.gson()
                // Gson returns null for an absent "chat" or "message" field. checkNotNull then
                // throws IllegalStateException, which is a RuntimeException; thrown here, the
                // catch below can turn it into Error(-1, ...).
                checkNotNull(gson.fromJson(answer["chat"], SalesIQChat::class.java)) to
                    checkNotNull(gson.fromJson(answer["message"], Message::class.java))
            }
        } catch (e: RuntimeException) {
            SalesIQResult.Error(-1, e.message, e)
        }
    }
}
