/*
 * Hands the chat and message ids straight to the repository's transfer cancellation.
 */
package messageusecases

import messagerepository.MessagesRepository

class CancelMessageTransferUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: String, messageId: String) = repository.cancelMessageTransfer(chatId, messageId)
}
