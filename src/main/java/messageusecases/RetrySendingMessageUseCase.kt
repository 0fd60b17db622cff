/*
 * Hands a chat id and message id to the repository to retry sending that message.
 */
package messageusecases

import messagerepository.MessagesRepository

class RetrySendingMessageUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: String, messageId: String) = repository.retrySendingMessage(chatId, messageId)
}
