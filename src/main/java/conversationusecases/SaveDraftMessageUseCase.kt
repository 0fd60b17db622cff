/*
 * Delegates to the repository; a null message is stored as an empty draft.
 */
package conversationusecases

import conversationrepository.ConversationsRepository

class SaveDraftMessageUseCase(private val repository: ConversationsRepository) {
    suspend fun execute(chatId: String, message: String?) = repository.saveDraftMessage(chatId, message)
}
