/*
 * Forwards a chat id and message uid to the repository's read-message call.
 */
package messageusecases

import messagerepository.MessagesRepository

class ReadMessageUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: String, messageUid: String) = repository.readMessage(chatId, messageUid)
}
