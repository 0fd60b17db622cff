/*
 * Delegates to the repository, which turns a chat's draft into a Sending message and clears the
 * draft.
 */
package conversationusecases

import conversationrepository.ConversationsRepository

class LoadDraftMessageIntoConversationFromFormsUseCase(private val repository: ConversationsRepository) {
    suspend fun execute(chatId: String) = repository.loadDraftMessageIntoConversationFromForms(chatId)
}
