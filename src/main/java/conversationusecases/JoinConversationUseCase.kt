/*
 * Delegates to ConversationsRepository.joinConversation, which posts the join and saves the
 * returned chat.
 */
package conversationusecases

import conversationrepository.ConversationsRepository

class JoinConversationUseCase(private val repository: ConversationsRepository) {
    suspend fun execute(chatId: String, conversationId: String) = repository.joinConversation(chatId, conversationId)
}
