/*
 * Reports the result of opening a chat for a sent message. On open it clears the view model's
 * in-progress flag and forwards an identifier. On error it notifies ConversationCallbacks of a
 * start-chat failure when a conversation id exists, then always lets the fragment handle the
 * failure. On success it loads the chat on Dispatchers.IO and notifies a start-chat success inside
 * the fragment's lifecycle scope.
 */
package app.chat.fragment

import Ta.OpenChatCallback
import callbacks.ConversationCallbacks
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import androidx.lifecycle.lifecycleScope
import startchat.StartChatError
import startchat.StartChatResult

class SendMessageCallback(
    private val fragment: ChatFragment,
    private val message: Message
) : OpenChatCallback {

    override fun onChatOpened() {
        fragment.chatViewModel.isChatOpeningApiInProgress = false
        // The identifier falls back from convID to the message's acknowledgementKey to an empty
        // string: with convID null and key "k" it passes "k", and with both null it passes "".
        fragment.chatViewModel.invokeStartChatCallbackAsync(fragment.salesIQChat?.convID ?: message.acknowledgementKey ?: "")
    }

    override fun onError(errorMessage: String, code: Int, details: String) {
        if (fragment.salesIQChat?.convID != null) {
            fragment.lifecycleScope.launch {
                ConversationCallbacks.notifyStartChat(
                    fragment.salesIQChat?.convID!!,
                    StartChatError.ApiError(code, details).let { StartChatResult.failure(it) }
                )
            }
        }
        // Runs right away, without waiting for the failure notification launched above.
        fragment.handleSendFailure(errorMessage, code)
    }

    override fun onSuccess() {
        fragment.lifecycleScope.launch {
            // The lookup runs in withContext(Dispatchers.IO); nothing is recorded when no chat is found.
            val visitorChat = withContext(Dispatchers.IO) {
                LiveChatUtil.getChatWithAnyId(fragment.salesIQChat?.convID)?.let { chat ->
                    LiveChatUtil.getVisitorChatObject(chat)
                }
            }
            visitorChat?.let { chatObject ->
                ConversationCallbacks.notifyStartChat(
                    fragment.salesIQChat?.convID!!,
                    StartChatResult.success(chatObject)
                )
            }
        }
    }


}
