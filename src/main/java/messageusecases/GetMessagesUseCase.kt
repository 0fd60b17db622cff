/*
 * Reads a chat's messages by forwarding to the repository; executeForType adds a message type and
 * calls a separate repository method.
 */
package messageusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagerepository.MessagesRepository

class GetMessagesUseCase(private val repository: MessagesRepository) {
    suspend fun execute(acknowledgementKey: String?, chatId: String) = repository.getMessages(acknowledgementKey, chatId)

    suspend fun executeForType(acknowledgementKey: String?, chatId: String, type: Message.MessageType) =
        repository.getMessagesForType(acknowledgementKey, chatId, type)
}
