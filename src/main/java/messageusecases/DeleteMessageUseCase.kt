/*
 * Offers three delete entry points, each a one-line call to a different repository method; no
 * argument is checked or altered here.
 */
package messageusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagerepository.MessagesRepository

class DeleteMessageUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: String, messageId: String, requestRemoteDelete: Boolean) =
        repository.deleteMessage(chatId, messageId, requestRemoteDelete)

    /**
     * Keyed by conversation id and message uid, unlike execute's chat id and message id.
     */
    suspend fun executeRemote(conversationId: String, messageUId: String) =
        repository.deleteMessageRemote(conversationId, messageUId)

    suspend fun executeByType(chatId: String, type: Message.MessageType) = repository.deleteMessageByType(chatId, type)
}
