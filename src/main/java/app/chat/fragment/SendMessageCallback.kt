package app.chat.fragment

import Ta.a_2
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ud.a0_2
import androidx.lifecycle.lifecycleScope

class SendMessageCallback(
    private val fragment: ChatFragment,
    private val message: Message
) : a_2 {

    override fun a() {
        fragment.viewModel.chatOpeningApiInProgress = false
        // Falls back to acknowledgementKey, then an empty string, when the chat has no convID.
        fragment.viewModel.invokeStartChatCallbackAsync(fragment.chat?.convID ?: message.acknowledgementKey ?: "")
    }

    override fun b(errorMessage: String, code: Int, details: String) {
        // The error is recorded only for a known convID; handleSendFailure runs in every case.
        if (fragment.chat?.convID != null) {
            // Launched in lifecycleScope, so it is cancelled if the fragment's lifecycle ends
            // first.
            fragment.lifecycleScope.launch {
                Qb.b_2.a_5.T(
                    fragment.chat?.convID!!,
                    Ab.a_2.b_2(code, details).let { Ab.b_2.b.a(it) }
                )
            }
        }
        fragment.handleSendFailure(errorMessage, code)
    }

    override fun onSuccess() {
        fragment.lifecycleScope.launch {
            // The lookup runs in withContext(a0_2.b()); nothing is recorded when no chat is found.
            val visitorChat = withContext(a0_2.b()) {
                LiveChatUtil.getChatWithAnyId(fragment.chat?.convID)?.let { chat ->
                    LiveChatUtil.getVisitorChatObject(chat)
                }
            }
            visitorChat?.let { chatObject ->
                Qb.b_2.a_5.T(
                    fragment.chat?.convID!!,
                    Ab.b_2.b.b(chatObject)
                )
            }
        }
    }


}
