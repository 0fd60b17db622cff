/*
 * Holds the SDK's chats in one MutableStateFlow list and syncs them with the server. Each server
 * call that answers with a chat goes through saving, which runs it on the IO dispatcher, parses
 * the answer with Gson and stores it through saveChat. Draft methods touch only the in-memory
 * chats. Loading a draft hands it to MessagesRepository as a new message.
 */
package conversationrepository

import android.app.Application
import com.google.gson.JsonElement
import com.zoho.livechat.android.api.ChatApi
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import commonrepository.decode
import conversationusecases.GetFlowMessageUseCase
import json.GsonProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import messagerepository.MessagesRepository
import result.SalesIQResult

/** The conversations known to the SDK, kept in memory and synced with the server. */
class ConversationsRepository private constructor() {
    /**
     * Read as a snapshot through value and written only through update, which reruns its lambda if
     * another write lands first.
     */
    private val chats = MutableStateFlow<List<SalesIQChat>>(emptyList())

    /** Result of leaving a message for a missed conversation. */
    data class MissedConversation(val isConversationStarted: Boolean, val chatId: String?)

    fun getChat(chatId: String?): SalesIQChat? = chatId?.let { id -> chats.value.find { it.chid == id } }

    fun getChatFromConvID(convId: String?): SalesIQChat? = convId?.let { id -> chats.value.find { it.convID == id } }

    /**
     * Checks chid, convID and rchatid, and the first chat in list order wins.
     */
    fun getChatWithAnyId(id: String?): SalesIQChat? =
        id?.let { chats.value.find { chat -> id == chat.chid || id == chat.convID || id == chat.rchatid } }

    /** Inserts or replaces the chat with the same convID or chid; a local draft survives. */
    fun saveChat(chat: SalesIQChat) = chats.update { list ->
        val same = { c: SalesIQChat ->
            (chat.convID != null && c.convID == chat.convID) || (chat.chid != null && c.chid == chat.chid)
        }
        if (chat.draft == null) list.find(same)?.draft?.let(chat::setDraft)
        // Every match is dropped and the chat is appended last, so two entries can merge. With
        // A(convID=c1) and B(chid=h1) stored, saving a chat holding c1 and h1 leaves only that
        // chat. A chat with neither id matches nothing and is appended.
        list.filterNot(same) + chat
    }

    suspend fun syncConversation(convId: String): SalesIQResult<SalesIQChat> =
        saving { ChatApi.request("GET", "/conversations/$convId") }

    suspend fun startNewConversation(
        acknowledgementKey: String,
        chatId: String?,
        departmentId: String,
        activeConversationsOnly: Boolean,
        newChat: Boolean,
        visitorName: String?,
        visitorEmail: String?,
        sessionId: String?
    ): SalesIQResult<SalesIQChat> = saving {
        ChatApi.request(
            "POST", "/conversations", mapOf(
                "acknowledgementKey" to acknowledgementKey, "chatId" to chatId, "departmentId" to departmentId,
                "activeConversationsOnly" to activeConversationsOnly, "newChat" to newChat,
                "visitorName" to visitorName, "visitorEmail" to visitorEmail, "sessionId" to sessionId
            )
        )
    }

    suspend fun leaveAsMissedConversation(
        chatId: String,
        acknowledgementKey: String,
        departmentId: String,
        message: String,
        reopenWindow: String?
    ): SalesIQResult<MissedConversation> = withContext(Dispatchers.IO) {
        val body = mapOf("chatId" to chatId, "departmentId" to departmentId, "message" to message, "reopenWindow" to reopenWindow)
        // acknowledgementKey serves as the conversation id here and in the follow-up
        // syncConversation. That sync's result is not what this returns.
        ChatApi.request("POST", "/conversations/$acknowledgementKey/missed", body)
            .decode { GsonProvider.gson().fromJson(it, MissedConversation::class.java) }
            .onSuccess { syncConversation(acknowledgementKey) }
    }

    suspend fun joinConversation(chatId: String, conversationId: String): SalesIQResult<SalesIQChat> =
        saving { ChatApi.request("POST", "/conversations/$conversationId/join", mapOf("chatId" to chatId)) }

    fun saveDraftMessage(chatId: String, message: String?): SalesIQResult<Unit> =
        getChat(chatId)?.let { chat ->
            chat.setDraft(message.orEmpty())
            // setDraft changed the stored chat in place; saveChat then moves it to the end of the
            // list.
            saveChat(chat)
            SalesIQResult.Success(Unit)
        } ?: SalesIQResult.Error(-1, "Chat $chatId not found")

    /** Turns the chat's draft into a local text message of the chat and clears the draft. */
    suspend fun loadDraftMessageIntoConversationFromForms(chatId: String): SalesIQResult<Message?> {
        val chat = getChat(chatId) ?: return SalesIQResult.Error(-1, "Chat $chatId not found")
        // A null or empty draft gives Success(null) and changes nothing.
        val draft = chat.draft?.takeIf { it.isNotEmpty() } ?: return SalesIQResult.Success(null)
        // The current time in milliseconds serves as both id and uniqueID.
        val id = System.currentTimeMillis().toString()
        val message = Message(
            id = id, chatId = chatId, uniqueID = id, acknowledgementKey = chat.convID, content = draft,
            sender = chat.visitorid, status = Message.Status.Sending
        )
        // Stored before the draft is cleared. Because the message has no server time, it sorts
        // after the timed ones.
        MessagesRepository.getInstance().saveMessage(message)
        chat.setDraft("")
        saveChat(chat)
        return SalesIQResult.Success(message)
    }

    suspend fun updateConversation(conversationId: String, unreadCount: Int?): SalesIQResult<SalesIQChat> =
        saving { ChatApi.request("PUT", "/conversations/$conversationId", mapOf("unreadCount" to unreadCount)) }

    /**
     * Keyed by the enum's name, e.g. Type.Queue looks up "Queue". A missing chat, map or entry
     * gives Error(-1).
     */
    fun getFlowMessage(chatId: String, type: GetFlowMessageUseCase.Type): SalesIQResult<String> =
        getChat(chatId)?.flowMessages?.get(type.name)?.let { SalesIQResult.Success(it) }
            ?: SalesIQResult.Error(-1, "No ${type.name} message for chat $chatId")

    /**
     * call is not a suspend function, so withContext moves ChatApi.request off the caller's
     * thread.
     */
    private suspend fun saving(call: () -> SalesIQResult<JsonElement>): SalesIQResult<SalesIQChat> =
        withContext(Dispatchers.IO) {
            // An answer Gson cannot map onto SalesIQChat becomes an Error through decode, and
            // nothing is saved.
            call().decode { GsonProvider.gson().fromJson(it, SalesIQChat::class.java) }.onSuccess(::saveChat)
        }

    companion object {
        private val instance by lazy { ConversationsRepository() }

        /**
         * Every call returns the same lazily created instance, so all callers share one chat list.
         */
        fun getInstance(application: Application? = null): ConversationsRepository = instance
    }
}
