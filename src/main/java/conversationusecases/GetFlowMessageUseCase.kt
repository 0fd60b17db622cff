package conversationusecases

import conversationrepository.ConversationsRepository

class GetFlowMessageUseCase(private val repository: ConversationsRepository) {
    /** Which of the chat's flow messages (server-sent status texts). */
    enum class Type { Queue, Missed, Ended }

    fun execute(chatId: String, type: Type) = repository.getFlowMessage(chatId, type)
}
