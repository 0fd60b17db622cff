/*
 * Backs a chat screen: it holds the loaded message list, the top-sync status and the transfer
 * progress for one conversation as state flows, and hands user actions (send, retry, delete, read,
 * draft, start or leave a conversation) to use cases built lazily over four repositories.
 * setAndRefreshCurrentConversationData has to run first, since it stores the acknowledgement key
 * and chat id and, when either changes, starts the refresh, the message collector, progress
 * collection and the top-sync lookup. Edit and reply state lives in currentEditMessage and
 * replyMessageUId: the add and sync methods do nothing while an edit is active, and sendMessage
 * reads and then clears that state. Screen-bound work runs in viewModelScope, while sends,
 * conversation starts and transcript syncs run in the application scope; sending jobs are stored
 * in UploadJobsHolder under "chatId_messageId" keys. Conversation starts report back through
 * ConversationCallbacks and a local "receivelivechat" refresh broadcast.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import android.content.Intent
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import callbacks.ConversationCallbacks
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.modules.uts.data.UTSRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.ChatFileUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.UploadJobsHolder
import com.zoho.salesiqembed.ZohoSalesIQ
import commonrepository.CommonRepository
import commonusecases.LogDebugInfoUseCase
import conversationrepository.ConversationsRepository
import conversationusecases.GetFlowMessageUseCase
import conversationusecases.JoinConversationUseCase
import conversationusecases.LeaveAsMissedConversationUseCase
import conversationusecases.LoadDraftMessageIntoConversationFromFormsUseCase
import conversationusecases.SaveDraftMessageUseCase
import conversationusecases.StartNewConversationUseCase
import conversationusecases.UpdateConversationUseCase
import debuginfo.DebugInfoData
import errors.GenericError
import errors.IgnoredConversationError
import errors.IgnoredMessageError
import errors.IgnoredSyncError
import errors.UiError
import extensions.isNA
import extensions.isNotNA
import extensions.isNotNullOrEmpty
import extensions.orDefault
import extensions.orFalse
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import messageactions.MessageAction
import messagerepository.MessagesRepository
import messageusecases.AddMessagesUseCase
import messageusecases.CancelMessageTransferUseCase
import messageusecases.DeleteFeedbackCardsIfExpiredUseCase
import messageusecases.DeleteMessageUseCase
import messageusecases.GetLastMessageUseCase
import messageusecases.GetMessageDataTransferProgressUseCase
import messageusecases.GetMessageUseCase
import messageusecases.GetMessagesUseCase
import messageusecases.GetTopAndBottomSyncCompletionDataUseCase
import messageusecases.IsFeedbackExpiredUseCase
import messageusecases.MessageActionUseCases
import messageusecases.ReadMessageUseCase
import messageusecases.RefreshMessagesUseCase
import messageusecases.RetrySendingMessageUseCase
import messageusecases.SendAllMessageAsSingleMessageUseCase
import messageusecases.SendMessageUseCase
import messageusecases.SyncMessageUseCase
import messageusecases.SyncMessagesTranscriptUseCase
import messageusecases.UpdateMessageExtrasUseCase
import messageusecases.UpdateMessageStatusUseCase
import messageusecases.UpdateMessageTypingStatusUseCase
import result.SalesIQResult
import scopes.AppScopes
import sdkstate.SdkState
import session.SessionStore
import startchat.StartChatError
import startchat.StartChatResult
import tasks.ConversationStartedTask

@Keep
class ChatViewModel : ViewModel() {
    /**
     * Repositories come from their providers on first access, and every use case below is built
     * lazily on top of them, so paths this instance never takes never build their objects.
     */
    private val messagesRepository: MessagesRepository by lazy(MessagesRepositoryProvider)
    private val conversationsRepository: ConversationsRepository by lazy(ConversationsRepositoryProvider)
    private val utsRepository: UTSRepository by lazy(UTSRepositoryProvider)
    private val commonRepository: CommonRepository by lazy(CommonRepositoryProvider)
    private val startNewConversation by lazy { StartNewConversationUseCase(conversationsRepository) }
    private val getFlowMessage by lazy { GetFlowMessageUseCase(conversationsRepository) }
    private val leaveAsMissedConversation by lazy { LeaveAsMissedConversationUseCase(conversationsRepository) }
    private val joinConversation by lazy { JoinConversationUseCase(conversationsRepository) }
    private val saveDraftMessage by lazy { SaveDraftMessageUseCase(conversationsRepository) }
    private val getMessagesUseCase by lazy { GetMessagesUseCase(messagesRepository) }
    private val getMessageDataTransferProgressUseCase by lazy {
        GetMessageDataTransferProgressUseCase(
            messagesRepository
        )
    }
    private val loadDraftMessageIntoConversationFromForms by lazy { LoadDraftMessageIntoConversationFromFormsUseCase(conversationsRepository) }
    private val updateMessageExtras by lazy { UpdateMessageExtrasUseCase(messagesRepository) }
    private val getTopAndBottomSyncCompletionData by lazy {
        GetTopAndBottomSyncCompletionDataUseCase(
            messagesRepository
        )
    }
    private val getMessageUseCase by lazy { GetMessageUseCase(messagesRepository) }
    private val getLastMessage by lazy { GetLastMessageUseCase(messagesRepository) }
    /**
     * syncMessage, addMessages and updateMessageTypingStatus are internal rather than private, so
     * code elsewhere in the module can reach these same instances.
     */
    internal val syncMessage by lazy { SyncMessageUseCase(messagesRepository) }
    private val sendMessage by lazy { SendMessageUseCase(messagesRepository) }
    private val sendAllMessageAsSingleMessage by lazy { SendAllMessageAsSingleMessageUseCase(messagesRepository) }
    private val retrySendingMessageUseCase by lazy { RetrySendingMessageUseCase(messagesRepository) }
    private val deleteMessage by lazy { DeleteMessageUseCase(messagesRepository) }
    private val updateMessageStatus by lazy { UpdateMessageStatusUseCase(messagesRepository) }
    private val cancelMessageTransfer by lazy { CancelMessageTransferUseCase(messagesRepository) }
    private val syncMessagesTranscript by lazy { SyncMessagesTranscriptUseCase(messagesRepository) }
    private val readMessage by lazy { ReadMessageUseCase(messagesRepository) }
    internal val addMessages by lazy { AddMessagesUseCase(messagesRepository) }
    private val isFeedbackExpired by lazy { IsFeedbackExpiredUseCase(messagesRepository) }
    private val refreshMessages by lazy { RefreshMessagesUseCase(messagesRepository) }
    internal val updateMessageTypingStatus by lazy { UpdateMessageTypingStatusUseCase(messagesRepository) }
    private val messageActionUseCases by lazy { MessageActionUseCases(messagesRepository) }
    private val logDebugInfo by lazy { LogDebugInfoUseCase(commonRepository) }
    private val updateConversation by lazy { UpdateConversationUseCase(conversationsRepository) }
    private val initiateTrigger by lazy { InitiateTriggerUseCase(utsRepository) }
    private val deleteFeedbackCardsIfExpiredUseCase by lazy { DeleteFeedbackCardsIfExpiredUseCase(messagesRepository) }

    /**
     * Starts as an empty list and is replaced whole by each emission in loadMessages; getMessage
     * and the position lookups read its current value, so they see only messages that have already
     * been loaded.
     */
    private val messagesMutableStateFlow = MutableStateFlow<List<Message?>?>(emptyList())
    val messagesStateFlow: StateFlow<List<Message?>?> by lazy { messagesMutableStateFlow.asStateFlow() }

    /**
     * Only isAllMessagesReceivedFromTop is changed afterwards, through copy in
     * syncTopSyncCompletionData; the other fields keep their initial values.
     */
    internal val messagesSyncDataMutableStateFlow = MutableStateFlow(
        MessageSyncData(
            true
        )
    )
    val messagesSyncDataStateFlow: StateFlow<MessageSyncData> by lazy { messagesSyncDataMutableStateFlow.asStateFlow() }

    /**
     * Internal so that code handed this ViewModel, such as the updater in
     * collectMessageDataTransferProgress, can reach the writable flow.
     */
    internal val messageDataTransferProgressMutableStateFlow = MutableStateFlow(emptyList<MessageProgress>())
    val messageDataTransferProgressStateFlow: StateFlow<List<MessageProgress>> by lazy { messageDataTransferProgressMutableStateFlow.asStateFlow() }

    /**
     * Set true one second after the first transcript call finishes; if it is already true when a
     * later first call finishes, the message collector is restarted.
     */
    var isMessagesReceivedAfterFirstApi: Boolean = false
    /**
     * When true, sendMessage keeps replyMessageUId instead of clearing it; addMessageAsync sets it
     * from its addToLastIfNoDate argument while a reply target is active.
     */
    var dismissEditReplyLayoutInNextUpdate: Boolean = false
    var acknowledgementKey: String? = null
    var chatId: String? = null
    var isInitialTranscriptCallCompleted = false
    /**
     * Null until startNewConversation is first called, true while its request runs, and false once
     * the success or failure handling has finished.
     */
    var isChatOpeningApiInProgress: Boolean? = null
    /**
     * Keeps transcript syncs to one at a time: later calls are dropped while it is true, and it is
     * cleared only after the running sync's result has been handled.
     */
    private var isMessagesApiInProgress: Boolean = false

    /**
     * Both jobs are kept so that switching conversations cancels the old collector before a new
     * one starts.
     */
    private var messageLoadingJob: Job? = null
    private var messageDataTransferProgressJob: Job? = null

    private val appScope
        get() = AppScopes.applicationScope

    private fun collectMessageDataTransferProgress(chatId: String) {
        // The collector runs in the ViewModel's scope, so clearing the ViewModel stops it; the next
        // call cancels the previous one.
        messageDataTransferProgressJob?.cancel()
        messageDataTransferProgressJob = viewModelScope.launch(Dispatchers.IO) {
            // A failed lookup collects nothing. distinctUntilChanged with MessageProgressDiffer
            // drops lists it judges unchanged, and collectLatest abandons an update when a newer
            // list arrives.
            getMessageDataTransferProgressUseCase.execute(chatId).onSuccess { flow ->
                flow.distinctUntilChanged(MessageProgressDiffer).collectLatest { list ->
                    MessageProgressUpdater(this@ChatViewModel)(list)
                }
            }
        }
    }

    /**
     * Cancelling first means only one chat's flow writes messagesMutableStateFlow at a time; if
     * the use case fails, the previous list stays in place.
     */
    private fun loadMessages(acknowledgementKey: String?, chatId: String) {
        messageLoadingJob?.cancel()
        messageLoadingJob = viewModelScope.launch(Dispatchers.IO) {
            getMessagesUseCase.execute(acknowledgementKey, chatId)
                .onSuccess { flow ->
                    flow.collect { list ->
                        messagesMutableStateFlow.value = list
                    }
                }
        }
    }

    /**
     * Launched outside viewModelScope, so clearing the ViewModel does not cancel a refresh that is
     * running.
     */
    private fun refreshMessages(acknowledgementKey: String?, chatId: String) {
        appScope.launch { refreshMessages.execute(acknowledgementKey, chatId) }
    }

    private fun sendRefreshBroadCast(
        chatId: String? = null,
        conversationId: String? = null,
        startWaitingTimer: Boolean = false
    ) {
        // Nothing is sent when both ids are null. For example, chatId "c1" with no timer gives
        // extras message=refreshchat and chid=c1 only.
        if (chatId != null || conversationId != null) {
            // The !! throws if the provider has no application context yet.
            val localBroadcastManager = LocalBroadcastManager.getInstance(MobilistenInitProvider.getAppContext()!!)
            val intent = Intent("receivelivechat").apply {
                putExtra("message", "refreshchat")
                chatId?.let { putExtra("chid", it) }
                conversationId?.let { putExtra("conversation_id", it) }
                // takeIf yields the intent only when startWaitingTimer is true, so otherwise the
                // extra is left out rather than set to false.
                takeIf { startWaitingTimer }?.putExtra("StartWaitingTimer", true)
            }
            localBroadcastManager.sendBroadcast(intent)
        }
    }

    /**
     * chatId is read inside the coroutine, so the value current at run time is used. A failed
     * lookup gives null data, which orFalse turns into isAllMessagesReceivedFromTop = false.
     */
    private fun syncTopSyncCompletionData() {
        appScope.launch {
            val chatId = chatId ?: return@launch
            val data = getTopAndBottomSyncCompletionData.execute(chatId).getOrNull()
            messagesSyncDataMutableStateFlow.value = messagesSyncDataMutableStateFlow.value
                .copy(isAllMessagesReceivedFromTop = data?.isAllMessagesReceivedFromTop.orFalse())
        }
    }

    /**
     * Reports success with the visitor chat object when the key resolves to a stored chat, and
     * ChatNotFound otherwise.
     */
    private suspend fun invokeStartChatCallback(acknowledgementKey: String) {
        val chat = LiveChatUtil.getChatWithAnyId(acknowledgementKey)
        val result = if (chat != null) {
            StartChatResult.success(LiveChatUtil.getVisitorChatObject(chat))
        } else {
            StartChatResult.failure(StartChatError.ChatNotFound)
        }
        ConversationCallbacks.notifyStartChat(acknowledgementKey, result)
    }

    /**
     * An error without a code is reported as code -1 together with its message.
     */
    private suspend fun invokeStartChatCallbackFailure(acknowledgementKey: String, error: SalesIQResult.Error) {
        ConversationCallbacks.notifyStartChat(
            acknowledgementKey,
            StartChatResult.failure(StartChatError.ApiError(error.code ?: -1, error.message))
        )
    }

    /**
     * Appends the text plus one newline to the chat's file: createNewFile does nothing if the file
     * already exists, and FileWriter's true flag opens it in append mode. Any error is logged and
     * swallowed, and the file is returned either way.
     */
    private fun writeStringToFile(logMessage: StringBuilder, chatId: String): File {
        val file: File = ChatFileUtil.getFileFromDisk(chatId)
        try {
            file.createNewFile() // creates the file

            val writer = BufferedWriter(
                FileWriter(
                    file,
                    true
                )
            ) // creates a buffering character output stream

            writer.append(logMessage)
            writer.newLine()
            writer.close()
        } catch (ex: Throwable) {
            LiveChatUtil.log(ex)
        }

        return file
    }

    /**
     * Does nothing while an edit is active. With a reply target set, the message gets rmd from
     * getMessage, which searches only the loaded list and so gives null when the target has not
     * been loaded.
     */
    suspend fun addMessage(message: Message, addToLastIfNoDate: Boolean = true) {
        if (currentEditMessage.value.isNA()) {
            syncMessage.execute(
                if (replyMessageUId.value.isNotNA()) message.copy(
                    rmd = getMessage(replyMessageUId.value)
                ) else message, addToLastIfNoDate
            )
        }
    }

    /**
     * JvmOverloads generates Java overloads for the default arguments.
     */
    @JvmOverloads
    fun addMessageAsync(
        message: Message,
        addToLastIfNoDate: Boolean = false,
        onComplete: () -> Unit = {}
    ) {
        // The reply id is read once here, before the coroutine starts, so a later clear by
        // sendMessage does not change which message is used as the reply target.
        val replyMessageUid = replyMessageUId.value
        if (replyMessageUid != null && addToLastIfNoDate.not()) {
            dismissEditReplyLayoutInNextUpdate = false
        }
        if (currentEditMessage.value.isNA()) {
            viewModelScope.launch(Dispatchers.IO) {
                (if (replyMessageUid.isNotNA()) message.copy(
                    rmd = getMessage(replyMessageUid)
                ).also {
                    // While replying, the dismiss flag follows addToLastIfNoDate: with false,
                    // sendMessage will clear the reply id; with true it keeps it.
                    dismissEditReplyLayoutInNextUpdate = addToLastIfNoDate
                } else message).let {
                    // syncMessage always gets true here; the argument above only drives the
                    // dismiss flag. The refresh broadcast is sent only on success.
                    syncMessage.execute(it, true).onSuccess {
                        sendRefreshBroadCast(chatId = message.chatId)
                    }
                    // onComplete runs on the main thread whether the sync succeeded or failed.
                    withContext(Dispatchers.Main) { onComplete() }
                }
            }
        }
    }

    /**
     * Same path as addMessage, but runBlocking holds the caller's thread until the sync returns.
     */
    fun addMessageBlocking(message: Message, addToLastIfNoDate: Boolean = true) {
        if (currentEditMessage.value.isNA()) {
            runBlocking {
                syncMessage.execute(
                    if (replyMessageUId.value.isNotNA()) message.copy(
                        rmd = getMessage(replyMessageUId.value)
                    ) else message, addToLastIfNoDate
                )
            }
        }
    }

    /**
     * Runs in viewModelScope, so it is cancelled if the ViewModel is cleared before the use case
     * finishes.
     */
    fun cancelMessageTransfer(chatId: String, messageId: String) {
        viewModelScope.launch {
            cancelMessageTransfer.execute(chatId, messageId)
        }
    }

    fun deleteFeedbackCardsIfExpired(chatId: String) {
        appScope.launch {
            deleteFeedbackCardsIfExpiredUseCase.execute(chatId, true)
        }
    }

    /**
     * requestRemoteDelete defaults to false, so callers must pass true explicitly.
     */
    fun deleteMessage(chatId: String, messageId: String, requestRemoteDelete: Boolean = false) {
        viewModelScope.launch {
            deleteMessage.execute(chatId, messageId, requestRemoteDelete)
        }
    }

    /**
     * On success the edit and reply state is reset when the deleted uid is either the reply target
     * or the message being edited; deleting some other message leaves that state alone. Failures
     * change nothing.
     */
    fun deleteMessageFromRemote(conversationId: String, messageUId: String) {
        appScope.launch {
            deleteMessage.executeRemote(conversationId, messageUId).onSuccess {
                if (replyMessageUId.value != messageUId) {
                    if (currentEditMessage.value?.uniqueID == messageUId) {
                        resetMessageActionState()
                    }
                } else {
                    resetMessageActionState()
                }
            }
        }
    }

    /**
     * Both lookups return null on failure instead of throwing.
     */
    suspend fun getFirstMessage(acknowledgementKey: String?, chatId: String): Message? =
        getMessageUseCase.execute(acknowledgementKey, chatId, Message.Position.Top).getOrNull()

    suspend fun getLastMessage(acknowledgementKey: String?, chatId: String): Message? =
        getMessageUseCase.execute(acknowledgementKey, chatId, Message.Position.Bottom).getOrNull()

    /**
     * Uses the stored acknowledgementKey and chatId; onComplete runs on the main thread and only
     * on success, so a failed lookup never calls it.
     */
    fun getLastOperatorMessage(onComplete: (Message?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            getLastMessage.execute(acknowledgementKey, chatId, true).onSuccess {
                withContext(Dispatchers.Main) { onComplete(it) }
            }
        }
    }

    /**
     * With a null id, the first null entry or the first message whose uniqueID is null matches.
     */
    fun getMessage(messageUniqueId: String?) =
        messagesStateFlow.value?.find { it?.uniqueID == messageUniqueId }

    /**
     * Gives -1 both when the id is missing from the list and when the list is null.
     */
    fun getMessagePositionById(id: String) =
        messagesStateFlow.value?.indexOfFirst { it?.id == id }.orDefault(-1)

    fun getMessagePositionUID(id: String) =
        messagesStateFlow.value?.indexOfFirst { it?.uniqueID == id }.orDefault(-1)

    /**
     * Takes the first emitted list and then its first message; failure, an empty flow or an empty
     * list each give null.
     */
    suspend fun getQuestion(chatId: String): Message? =
        getMessagesUseCase.executeForType(null, chatId, Message.MessageType.Question)
            .getOrNull()?.firstOrNull()?.firstOrNull()

    /**
     * Blocks on the IO dispatcher. first() throws if the flow emits nothing, while an empty first
     * list gives null.
     */
    fun getQuestionBlocking(chatId: String): Message? = runBlocking(Dispatchers.IO) {
        getMessagesUseCase.executeForType(null, chatId, Message.MessageType.Question)
            .getOrNull()?.first()?.takeIf { it.isNotEmpty() }?.first()
    }

    /**
     * Falls back to the stored chatId and then to an empty string; a failed lookup returns an
     * empty string.
     */
    fun getStatusMessage(chatId: String?, type: GetFlowMessageUseCase.Type): String {
        val id = (chatId ?: this.chatId).orEmpty()
        return getFlowMessage.execute(id, type).getOrNull().orEmpty()
    }

    suspend fun initiateTriggerApi(
        chid: String,
        triggerId: String? = null,
        preview: Boolean = false
    ): SalesIQResult<*> = withContext(Dispatchers.IO) { initiateTrigger.execute(triggerId, chid, preview) }

    fun invokeStartChatCallbackAsync(acknowledgementKey: String) {
        appScope.launch { invokeStartChatCallback(acknowledgementKey) }
    }

    /**
     * Any failure counts as disabled.
     */
    fun isActionEnabled(messageAction: MessageAction): Boolean =
        messageActionUseCases.execute(messageAction).getOrNull().orFalse()

    /**
     * The callback runs on viewModelScope's main dispatcher and is dropped if the ViewModel is
     * cleared first.
     */
    fun isMultipleChatRestrictedAsync(onComplete: (Boolean?) -> Unit) {
        viewModelScope.launch { onComplete(LiveChatUtil.isMultipleChatRestricted()) }
    }

    fun join(chatId: String, conversationId: String) {
        appScope.launch { joinConversation.execute(chatId, conversationId) }
    }

    /**
     * Runs in the application scope. completeStartChat is called after either outcome, so callers
     * waiting on the start are always released.
     */
    fun leaveAsMissedConversation(
        chatId: String,
        acknowledgementKey: String,
        departmentId: String,
        message: String,
        reopenWindow: String?
    ) {
        appScope.launch {
            leaveAsMissedConversation.execute(
                chatId,
                acknowledgementKey,
                departmentId,
                message,
                reopenWindow
            ).onSuccess { data ->
                val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey)

                var startWaitingTimer = false
                if (data.isConversationStarted) {
                    ConversationStartedTask(LiveChatUtil.getAppID()).start()
                    // A waiting timer is asked for only when a conversation actually started and
                    // the stored chat exists but cannot show the queue.
                    startWaitingTimer = chat != null && !chat.canShowQueue()
                }

                invokeStartChatCallback(acknowledgementKey)
                sendRefreshBroadCast(
                    chatId = data.chatId,
                    conversationId = acknowledgementKey,
                    startWaitingTimer = startWaitingTimer
                )
                LiveChatUtil.triggerChatListener("CHAT_MISSED", chat)
            }.onFailure {
                invokeStartChatCallbackFailure(acknowledgementKey, it)
                // Ignored-conversation errors still go to the failure callback but show no toast.
                if (it.code != IgnoredConversationError.code)
                    MobilistenUtil.showToast(UiError.from(it, UiError.Module.Conversations).message)
            }
            ConversationCallbacks.completeStartChat(acknowledgementKey)
        }
    }

    /**
     * chatId is captured when the coroutine starts, but the broadcast reads the field again after
     * the draft loads; no refresh is sent while a message is being edited.
     */
    fun loadDraftIntoConversation() {
        appScope.launch {
            val chatId = chatId ?: return@launch
            loadDraftMessageIntoConversationFromForms.execute(chatId)
            if (currentEditMessage.value?.uniqueID.isNullOrEmpty()) {
                sendRefreshBroadCast(chatId = this@ChatViewModel.chatId)
            }
        }
    }

    fun logDebugInfo(debugInfoData: DebugInfoData) {
        appScope.launch {
            logDebugInfo.execute(debugInfoData)
        }
    }

    // region Ongoing read operation tracking
    private var currentOnGoingReadMessageIds = mutableSetOf<String>()

    /**
     * A second call for a uid whose read is still running returns at once, so one message is never
     * read twice at the same time; the uid is removed only after execute returns.
     */
    suspend fun readMessage(chatId: String, messageUid: String) {
        if (currentOnGoingReadMessageIds.contains(messageUid)) return
        currentOnGoingReadMessageIds.add(messageUid)
        readMessage.execute(chatId, messageUid)
        currentOnGoingReadMessageIds.remove(messageUid)
    }
    // endregion

    var currentEditMessage = MutableStateFlow<Message?>(null)
    /**
     * Set by the reply UI; sendMessage and addMessageAsync read it to mark replies and attach the
     * replied message.
     */
    var replyMessageUId = MutableStateFlow<String?>(null)
    var originalMessageContent = MutableStateFlow<String?>(null)

    /**
     * Clears edit and reply targets only; originalMessageContent is left as it is.
     */
    fun resetMessageActionState() {
        currentEditMessage.value = null
        replyMessageUId.value = null
    }

    /**
     * onComplete gets the use case's Boolean on success and false on any failure, cancellation
     * included.
     */
    fun retrySendingMessage(message: Message, onComplete: ((Boolean) -> Unit)? = null) {
        val job = appScope.launch {
            retrySendingMessageUseCase.execute(message.chatId, message.id)
                .onSuccess { onComplete?.invoke(it) }
                .onFailure {
                    onComplete?.invoke(false)
                    // A cancelled transfer shows no toast; an error with code -1 is shown with the
                    // generic message instead.
                    if (it.exception is CancellationException) return@launch
                    if (it.code != IgnoredMessageError.code)
                        MobilistenUtil.showToast(
                            UiError.from(it, UiError.Module.Messages).let { error ->
                                if (error.code == -1) GenericError else error
                            }.message
                        )
                }
        }

        // A chained message registers the same job under every chained id, so cancelling any part
        // of the chain through UploadJobsHolder cancels the whole retry.
        if (message.isChainedMessage) {
            message.extras?.chainedMessageIds?.forEach { chainedMessageId ->
                UploadJobsHolder.uploadJobs["${message.chatId}_$chainedMessageId"] = job
            }
        } else {
            UploadJobsHolder.uploadJobs["${message.chatId}_${message.id}"] = job
        }
    }

    /**
     * Does nothing if no chatId has been set yet.
     */
    fun saveDraft(message: String?) {
        viewModelScope.launch {
            val chatId = chatId ?: return@launch
            saveDraftMessage.execute(chatId, message)
        }
    }

    /**
     * A single job sends every message, and it is registered under each message's "chatId_id" key.
     */
    fun sendAllAsSingleMessage(
        acknowledgementKey: String?, chatId: String, visitorId: String, messages: List<Message>
    ) {
        val job = appScope.launch {
            sendAllMessageAsSingleMessage.execute(acknowledgementKey, chatId, visitorId, messages)
                .onFailure {
                    if (it.exception is CancellationException) return@launch
                    if (it.code != IgnoredMessageError.code) MobilistenUtil.showToast(
                        UiError.from(it, UiError.Module.Messages).let { error ->
                            if (error.code == -1) GenericError else error
                        }.message
                    )
                }
        }

        messages.forEach { message ->
            UploadJobsHolder.uploadJobs["${chatId}_${message.id}"] = job
        }
    }

    /**
     * Joins the logs with newlines and appends them to the chat's local file on the IO dispatcher.
     */
    fun sendLog(
        encryptedConversationId: String, conversationId: String?, chatId: String, logs: ArrayList<String>,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val logMessage = StringBuilder()
            logs.forEach { logMessage.appendLine(it) }
            writeStringToFile(logMessage, chatId)
        }
    }

    fun sendMessage(
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String,
        segment: String?,
        messageType: Message.MessageType = Message.MessageType.Text,
        clientMessageId: String,
        attachment: Message.Attachment? = null,
        extras: Message.Extras? = null,
        rmd: Message.RespondedMessage? = null,
        file: File? = null,
        isForward: Boolean = false
    ) {
        // A forward sends nothing here and only clears the edit and reply state below.
        if (isForward.not()) {
            // Both values are read before the launch so the request uses the state at tap time,
            // even though it is cleared right after.
            val replyMessageUid = replyMessageUId.value
            val editedMessage = currentEditMessage.value
            val job = appScope.launch {
                // repliedMessageId prefers the reply target and otherwise uses the edited
                // message's uid; for example, replying to "u7" gives repliedMessageId u7,
                // isReplyMode true and isEditMode false.
                sendMessage.execute(
                    acknowledgementKey = acknowledgementKey,
                    chatId = chatId,
                    senderId = visitorId,
                    uniqueId = clientMessageId,
                    repliedMessageId = replyMessageUid ?: editedMessage?.uniqueID,
                    segment = segment,
                    type = messageType,
                    attachment = attachment,
                    extras = extras,
                    rmd = rmd,
                    file = file?.let { listOf(it) },
                    isEditMode = editedMessage.isNotNA(),
                    isReplyMode = replyMessageUid.isNotNA()
                ).onFailure {
                    if (it.exception is CancellationException) return@launch
                    if (it.code != IgnoredMessageError.code) MobilistenUtil.showToast(
                        UiError.from(it, UiError.Module.Messages).let { error ->
                            if (error.code == -1) GenericError else error
                        }.message
                    )
                }
            }

            // Only sends carrying a file or attachment are registered, under
            // "chatId_clientMessageId", so that they can be cancelled later.
            if ((file ?: attachment) != null) {
                UploadJobsHolder.uploadJobs["${chatId}_$clientMessageId"] = job
            }
        }

        // The reply id survives only while dismissEditReplyLayoutInNextUpdate is true; edit mode
        // is always cleared.
        if (replyMessageUId.value != null && dismissEditReplyLayoutInNextUpdate.not()) {
            replyMessageUId.value = null
        }
        currentEditMessage.value = null
    }

    /**
     * Reloads only when the key or chat id differs from the stored one; calling again with the
     * same values does nothing, so it is safe to call on every screen update.
     */
    fun setAndRefreshCurrentConversationData(acknowledgementKey: String?, chatId: String) {
        var dataChanged = false

        if ((this.acknowledgementKey == null && acknowledgementKey.isNotNullOrEmpty())
            || acknowledgementKey != this.acknowledgementKey
        ) {
            this.acknowledgementKey = acknowledgementKey
            dataChanged = true
        }

        if (this.chatId == null || chatId != this.chatId) {
            this.chatId = chatId
            dataChanged = true
        }

        if (dataChanged) {
            // The fields are assigned above first, because syncTopSyncCompletionData reads
            // this.chatId rather than the argument.
            syncTopSyncCompletionData()
            refreshMessages(acknowledgementKey, chatId)
            loadMessages(acknowledgementKey, chatId)
            collectMessageDataTransferProgress(chatId)
        }
    }

    fun startNewConversation(
        acknowledgementKey: String,
        departmentId: String,
        timeline: Int,
        visitorName: String?,
        visitorEmail: String?,
        appOnBackground: Boolean
    ) {
        // Set before the launch so callers see the request as in progress immediately.
        isChatOpeningApiInProgress = true
        appScope.launch {
            // Timeline values 5 and 6 turn on activeConversationsOnly; any other value turns it
            // off.
            val isActiveOnly = timeline.let { it == 5 || it == 6 }
            startNewConversation.execute(
                acknowledgementKey = acknowledgementKey,
                chatId = null,
                departmentId = departmentId,
                activeConversationsOnly = isActiveOnly,
                newChat = appOnBackground,
                visitorName = visitorName,
                visitorEmail = visitorEmail,
                sessionId = ZohoSalesIQ.SessionHelper.resolve(SessionStore.getSessionId())
            ).onSuccess {
                val context = MobilistenInitProvider.getAppContext()!!
                val localBroadcastManager = LocalBroadcastManager.getInstance(context)
                val intent = Intent("receivelivechat").apply {
                    putExtra("message", "refreshchat")
                    val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey)
                    if (chat != null && !chat.canShowQueue()) {
                        putExtra("StartWaitingTimer", true)
                    }
                    // chid may be null if the chat is not stored yet. StartWaitingTimer is added
                    // only when the chat exists and cannot show the queue.
                    putExtra("chid", chat?.chid)
                    putExtra("conversation_id", acknowledgementKey)
                }
                localBroadcastManager.sendBroadcast(intent)
                invokeStartChatCallback(acknowledgementKey)
            }.onFailure {
                invokeStartChatCallbackFailure(acknowledgementKey, it)
                // Unlike leaveAsMissedConversation, every failure shows a toast here.
                MobilistenUtil.showToast(UiError.from(it, UiError.Module.Conversations).message)
            }
            ConversationCallbacks.completeStartChat(acknowledgementKey)
            // Cleared after completeStartChat on both paths.
            isChatOpeningApiInProgress = false
        }
    }

    /**
     * Nothing is synced while editing. When chatId.isNA() holds, the work is tied to
     * viewModelScope; otherwise it runs in the application scope.
     */
    fun syncMessagesAsync(messages: List<Message>, chatId: Long? = null) {
        if (currentEditMessage.value.isNA()) {
            if (chatId.isNA()) viewModelScope.launch {
                addMessages.execute(chatId, messages)
            } else appScope.launch {
                addMessages.execute(chatId, messages)
            }
        }
    }

    fun syncMessagesTranscript(
        token: String?,
        acknowledgementKey: String?,
        chatId: String,
        triggerType: String?,
        tts: Long? = null,
        cts: Long? = null,
        clientMessageId: String? = null,
        appInForeground: Boolean = false,
        firstApiCall: Boolean = false,
        syncType: SyncMessagesTranscriptUseCase.SyncType = SyncMessagesTranscriptUseCase.SyncType.Top,
        onComplete: ((reachedTop: Boolean) -> Unit)? = null
    ) {
        // Skipped when the SDK state forbids syncing or another sync is running; the flag is set
        // on the calling thread before the launch.
        if (SdkState.canSyncMessages() && isMessagesApiInProgress.not()) {
            isMessagesApiInProgress = true
            appScope.launch {
                syncMessagesTranscript.execute(
                    token,
                    acknowledgementKey,
                    chatId,
                    triggerType,
                    clientMessageId,
                    tts,
                    cts,
                    appInForeground,
                    syncType
                ).onSuccess { data ->
                    withContext(Dispatchers.Main) { onComplete?.invoke(data.isAllMessagesReceivedFromTop) }
                }.onFailure {
                    // On failure the top-sync status is read back from storage and onComplete is
                    // notified on the main thread; ignored sync errors show no toast.
                    syncTopSyncCompletionData()
                    withContext(Dispatchers.Main) { SyncCompletionNotifier(onComplete)() }
                    if (it.code != IgnoredSyncError.code)
                        MobilistenUtil.showToast(UiError.from(it, UiError.Module.Messages).message)
                }

                isMessagesApiInProgress = false
                // After the first call, messages are reloaded only if an earlier first call
                // already set isMessagesReceivedAfterFirstApi; the one-second delay holds off
                // setting that flag.
                if (firstApiCall) {
                    isInitialTranscriptCallCompleted = true
                    if (isMessagesReceivedAfterFirstApi) {
                        loadMessages(acknowledgementKey, chatId)
                    }
                    delay(1000)
                    isMessagesReceivedAfterFirstApi = true
                }
            }
        }
    }

    /**
     * Does nothing if no chatId has been set.
     */
    fun updateMessageExtras(messageId: String, extras: Message.Extras?) {
        viewModelScope.launch {
            val chatId = chatId ?: return@launch
            updateMessageExtras.execute(chatId, messageId, extras)
        }
    }

    /**
     * Runs in the application scope, so a status update outlives the screen.
     */
    fun updateMessageStatus(chatId: String, messageId: String, status: Message.Status) {
        appScope.launch {
            updateMessageStatus.execute(
                chatId,
                messageId,
                status,
            )
        }
    }

    suspend fun updateUnreadCount(conversationId: String, unreadCount: Int?) {
        updateConversation.execute(conversationId, unreadCount)
    }

    /**
     * Deletes the chat's messages of the given type in one call rather than one id.
     */
    fun deleteMessage(chatId: String, messageType: Message.MessageType) {
        viewModelScope.launch {
            deleteMessage.executeByType(chatId, messageType)
        }
    }

    /**
     * Returns false without a stored chatId or when the use case fails; on success the function it
     * returns is called with true and the chat id.
     */
    suspend fun isFeedbackExpired(): Boolean {
        val chatId = chatId ?: return false
        return isFeedbackExpired.execute()
            .getOrNull()
            ?.invoke(true, chatId)
            .orFalse()
    }
}
