package app.chat.fragment

import com.zoho.livechat.android.provider.ConversationSync

class SyncConversationCoroutine(
    private val fragment: ChatFragment
) {

    /**
     * Passes fragment.salesIQChat as read at call time, which may be null.
     */
    suspend fun run() {
        ConversationSync.syncConversation(fragment.salesIQChat)
    }
}
