package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.Message

import kotlinx.coroutines.delay

internal class TypingStatusUpdater(
    private val typingDelay: Long?,
    private val model: ChatViewModel,
    private val messages: List<Message>
) {
    // Without a typing delay the messages are only synced; otherwise each one
    // is shown as typing for its delay in seconds
    suspend operator fun invoke() {
        when(typingDelay) {
            null -> messages.forEach {
                model.syncMessage.execute(it)
            }

            else -> {
                // Messages are added first so that each one exists before its typing status is
                // toggled.
                model.addMessages.execute(messages, true)
                for (m in messages) {
                    model.updateMessageTypingStatus.execute(m.chatId, m.id, true)
                    // A per-message delay overrides the shared one; both are seconds, so 2 waits
                    // 2000 ms.
                    delay((m.meta?.typingDelay ?: typingDelay) * 1000)
                    model.updateMessageTypingStatus.execute(m.chatId, m.id)
                }
            }
        }
    }

}
