/*
 * Delegates to the repository, which PUTs the unread count, null included, and saves the chat
 * returned.
 */
package conversationusecases

import conversationrepository.ConversationsRepository

class UpdateConversationUseCase(private val repository: ConversationsRepository) {
    suspend fun execute(conversationId: String, unreadCount: Int?) =
        repository.updateConversation(conversationId, unreadCount)
}
