package com.zoho.livechat.android.provider

import com.zoho.livechat.android.models.SalesIQChat
import commonrepository.CommonRepository
import conversationrepository.ConversationsRepository

object ConversationSync {
    /** Refreshes [chat] from the server, then the SDK settings; a null chat does nothing. */
    suspend fun syncConversation(chat: SalesIQChat?) {
        chat ?: return
        chat.convID?.let { ConversationsRepository.getInstance().syncConversation(it) }
        CommonRepository.getInstance().fetchSettings()
    }
}
