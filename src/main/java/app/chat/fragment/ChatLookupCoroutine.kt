/*
 * Suspending wrapper that fetches the SalesIQChat for the fragment's chatId, read at call time,
 * without switching dispatcher.
 */
package app.chat.fragment

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

class ChatLookupCoroutine(
    private val fragment: ChatFragment
) {

    suspend fun run(): SalesIQChat? {
        return LiveChatUtil.getChat(fragment.chatId)
    }
}
