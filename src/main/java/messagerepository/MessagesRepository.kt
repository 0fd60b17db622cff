/*
 * Keeps every chat's messages in one MutableStateFlow map and syncs them with the server through
 * ChatApi. All local changes pass through edit, which applies a pure change and re-sorts the chat.
 * Sending runs through deliver: syncMessage stamps the message and stores it as Sending, then
 * upload pushes any files while publishing percentages. After that, the server's copy replaces the
 * local one, or the local one is kept as Failure. Feedback expiry and message actions read
 * settings stored by CommonRepository.fetchSettings.
 */
package messagerepository

import android.app.Application
import com.zoho.livechat.android.api.ChatApi
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.utils.UploadJobsHolder
import commonrepository.decode
import conversationrepository.ConversationsRepository
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import json.GsonProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import messageactions.MessageAction
import messageusecases.SyncMessagesTranscriptUseCase
import result.SalesIQResult

/** Messages per chat id, kept in memory newest first (unsent ones last), as the chat shows them, and synced with the server. */
class MessagesRepository private constructor() {
    /**
     * Replaced whole on every change and never mutated, so each emission is a consistent snapshot.
     */
    private val store = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    /**
     * One flow per chat, made on demand by progressOf, with at most one MessageProgress per
     * message id.
     */
    private val progress = ConcurrentHashMap<String, MutableStateFlow<List<MessageProgress>>>()
    private val syncData = ConcurrentHashMap<String, MessageSyncData>()
    /**
     * E.g. server times 5, null and 9 sort as 9, 5, null. The sort is stable, so untimed messages
     * keep their insertion order.
     */
    private val order = compareBy(nullsLast(reverseOrder<Long>())) { message: Message -> message.serverTime }
    private val gson get() = GsonProvider.gson()

    /**
     * distinctUntilChanged skips emissions where this chat's list equals the previous one, such as
     * changes to other chats.
     */
    fun messages(chatId: String): Flow<List<Message>> = store.map { it[chatId].orEmpty() }.distinctUntilChanged()

    suspend fun getMessageById(id: String): Message? =
        store.value.values.firstNotNullOfOrNull { list -> list.find { it.id == id } }

    suspend fun saveMessage(message: Message) = edit(message.chatId) { it.put(message) }

    fun getMessages(acknowledgementKey: String?, chatId: String): SalesIQResult<Flow<List<Message>>> =
        SalesIQResult.Success(messages(chatId))

    fun getMessagesForType(acknowledgementKey: String?, chatId: String, type: Message.MessageType): SalesIQResult<Flow<List<Message>>> =
        SalesIQResult.Success(messages(chatId).map { list -> list.filter { it.messageType == type } })

    fun getMessageDataTransferProgress(chatId: String): SalesIQResult<StateFlow<List<MessageProgress>>> =
        SalesIQResult.Success(progressOf(chatId).asStateFlow())

    /**
     * Lists run newest first, so Top takes the last entry, which is an untimed message if any
     * exists. Any other position takes the newest.
     */
    suspend fun getMessage(acknowledgementKey: String?, chatId: String, position: Message.Position): SalesIQResult<Message?> =
        SalesIQResult.Success(if (position == Message.Position.Top) list(chatId).lastOrNull() else list(chatId).firstOrNull())

    /** The chat's newest message; with [excludeVisitorMessages], the newest one the visitor did not send. */
    suspend fun getLastMessage(acknowledgementKey: String?, chatId: String?, excludeVisitorMessages: Boolean): SalesIQResult<Message?> {
        val conversations = ConversationsRepository.getInstance()
        // Without a chatId, the acknowledgementKey is looked up as a convID; if that fails too,
        // the result is an Error.
        val id = chatId ?: conversations.getChatFromConvID(acknowledgementKey)?.chid
            ?: return SalesIQResult.Error(-1, "No chat for $acknowledgementKey")
        val visitorId = conversations.getChat(id)?.visitorid
        // When the chat or its visitorid is unknown, the exclusion instead drops messages whose
        // sender is null.
        return SalesIQResult.Success(list(id).firstOrNull { !excludeVisitorMessages || it.sender != visitorId })
    }

    fun getTopAndBottomSyncCompletionData(chatId: String): SalesIQResult<MessageSyncData> =
        syncData[chatId]?.let { SalesIQResult.Success(it) } ?: SalesIQResult.Error(-1, "Messages of $chatId not synced yet")

    /**
     * Only chatId reaches the request; this fetches the whole transcript just as refreshMessages
     * does.
     */
    suspend fun syncMessagesTranscript(
        token: String?,
        acknowledgementKey: String?,
        chatId: String,
        triggerType: String?,
        clientMessageId: String?,
        tts: Long?,
        cts: Long?,
        appInForeground: Boolean,
        syncType: SyncMessagesTranscriptUseCase.SyncType
    ): SalesIQResult<MessageSyncData> = fetchTranscript(chatId)

    suspend fun refreshMessages(acknowledgementKey: String?, chatId: String): SalesIQResult<MessageSyncData> =
        fetchTranscript(chatId)

    suspend fun addMessages(chatId: Long?, messages: List<Message>) = messages.forEach { saveMessage(it) }

    /**
     * Messages are handled one at a time, so each untimed message is stamped after the one before
     * it.
     */
    suspend fun addMessages(messages: List<Message>, addToLastIfNoDate: Boolean) =
        messages.forEach { syncMessage(it, addToLastIfNoDate) }

    /** Saves [message]; without a server time and with [addToLastIfNoDate] it gets one after the chat's newest. */
    suspend fun syncMessage(message: Message, addToLastIfNoDate: Boolean): SalesIQResult<Message> {
        val newest = list(message.chatId).mapNotNull { it.serverTime }.maxOrNull()
        // Only untimed messages are stamped, and only with addToLastIfNoDate; otherwise they stay
        // untimed and sort last.
        val saved = if (message.serverTime == null && addToLastIfNoDate) {
            // Stays ahead of every stored time even when the clock lags. Newest 5000 with now 2000
            // gives 5001, while now 9000 gives 9000.
            message.copy(serverTime = maxOf(System.currentTimeMillis(), (newest ?: 0L) + 1))
        } else message
        saveMessage(saved)
        return SalesIQResult.Success(saved)
    }

    /** Sends the message [uniqueId] with the text [segment]; other fields come from a stored message of that id, if any. */
    suspend fun sendMessage(
        acknowledgementKey: String?,
        chatId: String,
        senderId: String,
        uniqueId: String,
        repliedMessageId: String?,
        segment: String?,
        type: Message.MessageType,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        rmd: Message.RespondedMessage?,
        file: List<File>?,
        isEditMode: Boolean,
        isReplyMode: Boolean
    ): SalesIQResult<Message> {
        // Matched by uniqueID. The copy keeps the stored id, so deliver replaces that entry.
        val stored = list(chatId).find { it.uniqueID == uniqueId }
        // The attachment falls back from the argument to the stored one, then to one built from
        // the first file. repliedMessageId is always overwritten, null included.
        val message = (stored ?: Message(id = uniqueId, chatId = chatId, uniqueID = uniqueId)).copy(
            content = segment ?: stored?.content,
            conversationId = acknowledgementKey, acknowledgementKey = acknowledgementKey, sender = senderId,
            messageType = type, extras = extras ?: stored?.extras,
            attachment = attachment ?: stored?.attachment ?: file?.firstOrNull()?.let(::attachmentOf),
            repliedMessageId = repliedMessageId, status = Message.Status.Sending
        )
        return deliver(message, file, segment, isEditMode, isReplyMode)
    }

    suspend fun retrySendingMessage(chatId: String, messageId: String): SalesIQResult<Boolean> {
        val message = list(chatId).find { it.id == messageId } ?: return SalesIQResult.Error(-1, "Message $messageId not found")
        // Files are re-uploaded from the attachment's path only while the attachment has no url.
        val files = message.attachment?.takeIf { it.url == null }?.let { listOf(File(it.path)) }
        // Retried without a segment and not in edit mode. Reply mode follows whether the message
        // replies to another.
        return deliver(message.copy(status = Message.Status.Sending), files, null, false, message.repliedMessageId != null)
            .map { true }
    }

    /** Sends the contents of [messages], joined by lines, as one text message in place of the first. */
    suspend fun sendAllMessageAsSingleMessage(
        acknowledgementKey: String?, chatId: String, visitorId: String, messages: List<Message>
    ): SalesIQResult<Message> {
        val first = messages.firstOrNull() ?: return SalesIQResult.Error(-1, "No messages to send")
        // The originals are removed before sending, so if delivery fails only the combined message
        // remains, kept as Failure.
        edit(chatId) { list -> list.filterNot { m -> messages.any { it.id == m.id } } }
        val key = acknowledgementKey ?: first.acknowledgementKey
        // Keeps the first message's id and server time. Contents "Hi", null and "there" become
        // "Hi" and "there" on two lines.
        val message = first.copy(
            chatId = chatId, conversationId = key, acknowledgementKey = key, sender = visitorId,
            content = messages.mapNotNull { it.content }.joinToString("\n"), messageType = Message.MessageType.Text,
            attachment = null, status = Message.Status.Sending
        )
        return deliver(message, null, null, false, false)
    }

    suspend fun cancelMessageTransfer(chatId: String, messageId: String) {
        UploadJobsHolder.uploadJobs.remove("${chatId}_$messageId")?.cancel()
        progressOf(chatId).update { list -> list.filterNot { it.messageId == messageId } }
        updateMessageStatus(chatId, messageId, Message.Status.Failure)
    }

    /** Removes the message locally; with [requestRemoteDelete] also on the server when it has a conversation id. */
    suspend fun deleteMessage(chatId: String, messageId: String, requestRemoteDelete: Boolean): SalesIQResult<Unit> {
        // Read before the removal so the server delete still has its conversationId and uniqueID.
        // The local removal does not wait for the server.
        val message = list(chatId).find { it.id == messageId }
        edit(chatId) { list -> list.filterNot { it.id == messageId } }
        val conversationId = message?.conversationId
        return if (requestRemoteDelete && message != null && conversationId != null) {
            deleteMessageRemote(conversationId, message.uniqueID)
        } else SalesIQResult.Success(Unit)
    }

    suspend fun deleteMessageRemote(conversationId: String, messageUId: String): SalesIQResult<Unit> =
        withContext(Dispatchers.IO) {
            ChatApi.request("DELETE", "/conversations/$conversationId/messages/$messageUId").decode { }.onSuccess {
                // Drops that uniqueID from every chat. Filtering keeps the order, so no re-sort is
                // needed.
                store.update { all -> all.mapValues { (_, list) -> list.filterNot { it.uniqueID == messageUId } } }
            }
        }

    suspend fun deleteMessageByType(chatId: String, type: Message.MessageType) =
        edit(chatId) { list -> list.filterNot { it.messageType == type } }

    suspend fun readMessage(chatId: String, messageUid: String): SalesIQResult<Unit> = withContext(Dispatchers.IO) {
        ChatApi.request("POST", "/chats/$chatId/messages/$messageUid/read").decode { }.onSuccess {
            // Runs only once the server accepts, and marks every message with that uniqueID as
            // read.
            edit(chatId) { list -> list.map { if (it.uniqueID == messageUid) it.copy(isRead = true) else it } }
        }
    }

    /**
     * An unknown id leaves the messages as they are, while an unknown chat gets an empty list.
     */
    suspend fun updateMessageStatus(chatId: String, messageId: String, status: Message.Status) =
        change(chatId, messageId) { it.copy(status = status) }

    suspend fun updateMessageExtras(chatId: String, messageId: String, extras: Message.Extras?) =
        change(chatId, messageId) { it.copy(extras = extras) }

    suspend fun updateMessageTypingStatus(chatId: String, messageId: String, typing: Boolean) =
        change(chatId, messageId) { it.copy(isTyping = typing) }

    /** Says, for (check, chatId), whether the chat's newest feedback card is older than the feedback expiry setting. */
    fun isFeedbackExpired(): SalesIQResult<(Boolean, String) -> Boolean> = SalesIQResult.Success { check: Boolean, chatId: String ->
        val preferences = ChatApi.preferences()
        // Lists run newest first, so this is the newest timed feedback card. If only untimed cards
        // exist, nothing expires.
        val sentAt = list(chatId).firstOrNull { it.messageType == Message.MessageType.Feedback }?.serverTime
        // With 30 minutes the limit is 1,800,000 ms, so a card sent 31 minutes ago is expired. The
        // contains test keeps getInt's default of 0 from expiring every card at once.
        check && sentAt != null && preferences.contains(FEEDBACK_EXPIRY) &&
            System.currentTimeMillis() - sentAt > preferences.getInt(FEEDBACK_EXPIRY, 0) * 60_000L
    }

    suspend fun deleteFeedbackCardsIfExpired(chatId: String, check: Boolean) {
        // Every feedback card of the chat is removed, not only the newest.
        if (isFeedbackExpired().getOrNull()?.invoke(check, chatId) == true) {
            deleteMessageByType(chatId, Message.MessageType.Feedback)
        }
    }

    /**
     * Reads action_<name>, e.g. action_Reply, and gives false until fetchSettings has stored that
     * key.
     */
    fun isMessageActionEnabled(action: MessageAction): SalesIQResult<Boolean> =
        SalesIQResult.Success(ChatApi.preferences().getBoolean("action_${action.name}", false))

    private fun list(chatId: String) = store.value[chatId].orEmpty()

    private fun List<Message>.put(message: Message): List<Message> {
        val index = indexOfFirst { it.id == message.id }
        return if (index < 0) this + message else toMutableList().apply { set(index, message) }
    }

    /**
     * update reruns the lambda if another write got in first, so change must have no side effects.
     */
    private fun edit(chatId: String, change: (List<Message>) -> List<Message>) = store.update { all ->
        all + (chatId to change(all[chatId].orEmpty()).sortedWith(order))
    }

    private fun change(chatId: String, messageId: String, transform: (Message) -> Message) =
        edit(chatId) { list -> list.map { if (it.id == messageId) transform(it) else it } }

    /**
     * Built from the file's name, path and length; deliver copies the uploaded url in later.
     */
    private fun attachmentOf(file: File) = Message.Attachment(null, null, file.name, file.path, file.length(), null)

    /**
     * On a ConcurrentHashMap, getOrPut inserts with putIfAbsent, so concurrent callers share one
     * flow per chat.
     */
    private fun progressOf(chatId: String) = progress.getOrPut(chatId) { MutableStateFlow(emptyList()) }

    private suspend fun fetchTranscript(chatId: String): SalesIQResult<MessageSyncData> = withContext(Dispatchers.IO) {
        ChatApi.request("GET", "/chats/$chatId/messages").decode { json ->
            val body = json.asJsonObject
            // Every message is parsed before the edit. So one malformed entry, or a missing
            // messages array, leaves the chat untouched and gives an Error.
            val received = body.getAsJsonArray("messages").map { gson.fromJson(it, Message::class.java) }
            // Server copies replace local ones with the same id, and messages held only locally
            // stay.
            edit(chatId) { list -> received.fold(list) { all, message -> all.put(message) } }
            MessageSyncData(false, body.get("isAllMessagesReceivedFromTop")?.asBoolean == true)
                .also { syncData[chatId] = it }
        }
    }

    /** Uploads [files], then posts [message]; the chat keeps it as Sent, or as Failure with the error returned. */
    private suspend fun deliver(
        message: Message, files: List<File>?, segment: String?, isEditMode: Boolean, isReplyMode: Boolean
    ): SalesIQResult<Message> = withContext(Dispatchers.IO) {
        // syncMessage only returns Success, so the !! holds. An untimed message is stamped so that
        // it shows as newest.
        var sending = syncMessage(message, addToLastIfNoDate = true).getOrNull()!!
        try {
            // The message has one attachment, so each successful upload overwrites its url and the
            // last file's url remains.
            for (file in files.orEmpty()) {
                when (val uploaded = upload(message.chatId, message.id, file)) {
                    is SalesIQResult.Error -> {
                        saveMessage(sending.copy(status = Message.Status.Failure))
                        // The first failed upload ends delivery with its Error, and later files
                        // are not tried.
                        return@withContext uploaded
                    }
                    is SalesIQResult.Success -> sending = sending.copy(
                        attachment = (sending.attachment ?: attachmentOf(file)).copy(url = uploaded.data)
                    )
                }
            }
            val body = mapOf("message" to sending, "isEditMode" to isEditMode, "isReplyMode" to isReplyMode, "segment" to segment)
            // On success the local copy is dropped by id and the server's message is put in,
            // possibly with another id. On failure the copy is kept as Failure.
            ChatApi.request("POST", "/chats/${message.chatId}/messages", body)
                .decode { gson.fromJson(it, Message::class.java) }
                .onSuccess { sent -> edit(message.chatId) { list -> list.filterNot { it.id == message.id }.put(sent) } }
                .onFailure { saveMessage(sending.copy(status = Message.Status.Failure)) }
        } finally {
            // Runs after success, error, early return and cancellation alike, so no percentage is
            // left behind.
            progressOf(message.chatId).update { list -> list.filterNot { it.messageId == message.id } }
        }
    }

    /** Uploads [file] for the message, reporting its percentage; gives the file's url on the server. */
    private suspend fun upload(chatId: String, messageId: String, file: File): SalesIQResult<String> {
        // Captured so the plain progress callback can check for cancellation. ensureActive then
        // throws CancellationException, which is not an IOException and passes the catch below.
        val context = currentCoroutineContext()
        val total = file.length()
        fun report(percent: Int) = progressOf(chatId).update { list ->
            list.filterNot { it.messageId == messageId } + MessageProgress(messageId, percent)
        }
        report(0)
        // URLEncoder form-encodes, so "my file.png" becomes "my+file.png".
        val path = "/chats/$chatId/files?name=${URLEncoder.encode(file.name, "UTF-8")}&messageId=${URLEncoder.encode(messageId, "UTF-8")}"
        val result = try {
            file.inputStream().use { input ->
                ChatApi.upload(path, input) { written ->
                    context.ensureActive()
                    // Rounds down: 512 of 2048 bytes gives 25, and an empty file reports 100.
                    report(if (total > 0) (written * 100 / total).toInt() else 100)
                }
            }
        } catch (e: IOException) {
            SalesIQResult.Error(-1, e.message, e)
        }
        // An answer without a url becomes an Error through decode. 100 is reported only on
        // success, and a failed upload leaves its percentage until deliver clears it.
        return result.decode { it.asJsonObject.get("url").asString }.onSuccess { report(100) }
    }

    companion object {
        /**
         * The key under which CommonRepository.fetchSettings stores the minutes.
         */
        private const val FEEDBACK_EXPIRY = "feedbackExpiryMinutes"
        private val instance by lazy { MessagesRepository() }

        /**
         * Every call returns the same lazily created instance.
         */
        fun getInstance(application: Application? = null): MessagesRepository = instance
    }
}
