/*
 * Returns whatever the repository reports as transfer progress for the given chat.
 */
package messageusecases

import messagerepository.MessagesRepository

class GetMessageDataTransferProgressUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: String) = repository.getMessageDataTransferProgress(chatId)
}
