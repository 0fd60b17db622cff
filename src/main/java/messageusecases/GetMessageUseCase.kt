/*
 * Looks up one message by forwarding the acknowledgement key, chat id and position unchanged to
 * the repository.
 */
package messageusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagerepository.MessagesRepository

class GetMessageUseCase(private val repository: MessagesRepository) {
    suspend fun execute(acknowledgementKey: String?, chatId: String, position: Message.Position) =
        repository.getMessage(acknowledgementKey, chatId, position)
}
