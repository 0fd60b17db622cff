/*
 * Sets one message's status by forwarding the chat id, message id and new status to the
 * repository.
 */
package messageusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagerepository.MessagesRepository

class UpdateMessageStatusUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: String, messageId: String, status: Message.Status) =
        repository.updateMessageStatus(chatId, messageId, status)
}
