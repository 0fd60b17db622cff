/*
 * Forwards the acknowledgement key and chat id to the repository's message refresh.
 */
package messageusecases

import messagerepository.MessagesRepository

class RefreshMessagesUseCase(private val repository: MessagesRepository) {
    suspend fun execute(acknowledgementKey: String?, chatId: String) = repository.refreshMessages(acknowledgementKey, chatId)
}
