/*
 * Forwards a message's typing flag to the repository; typing defaults to false when omitted.
 */
package messageusecases

import messagerepository.MessagesRepository

class UpdateMessageTypingStatusUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: String, messageId: String, typing: Boolean = false) =
        repository.updateMessageTypingStatus(chatId, messageId, typing)
}
