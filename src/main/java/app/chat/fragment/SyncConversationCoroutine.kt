package app.chat.fragment

import com.zoho.livechat.android.provider.a_2

class SyncConversationCoroutine(
    private val fragment: ChatFragment
) {

    /**
     * Passes fragment.salesIQChat as read at call time, which may be null.
     */
    suspend fun run() {
        a_2.syncConversation(fragment.salesIQChat)
    }
}
