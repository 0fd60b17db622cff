/*
 * Passes every argument, in order, to ConversationsRepository.startNewConversation. That method
 * posts them and saves the returned chat over any stored one with the same convID or chid.
 */
package conversationusecases

import conversationrepository.ConversationsRepository

class StartNewConversationUseCase(private val repository: ConversationsRepository) {
    suspend fun execute(
        acknowledgementKey: String,
        chatId: String?,
        departmentId: String,
        activeConversationsOnly: Boolean,
        newChat: Boolean,
        visitorName: String?,
        visitorEmail: String?,
        sessionId: String?
    ) = repository.startNewConversation(
        acknowledgementKey, chatId, departmentId, activeConversationsOnly, newChat, visitorName, visitorEmail, sessionId
    )
}
