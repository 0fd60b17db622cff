/*
 * Delegates to ConversationsRepository.leaveAsMissedConversation, which posts the message, resyncs
 * the conversation on success and returns the server's MissedConversation answer.
 */
package conversationusecases

import conversationrepository.ConversationsRepository

class LeaveAsMissedConversationUseCase(private val repository: ConversationsRepository) {
    suspend fun execute(
        chatId: String,
        acknowledgementKey: String,
        departmentId: String,
        message: String,
        reopenWindow: String?
    ) = repository.leaveAsMissedConversation(chatId, acknowledgementKey, departmentId, message, reopenWindow)
}
