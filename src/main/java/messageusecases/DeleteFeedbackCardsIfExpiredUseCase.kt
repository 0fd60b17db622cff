/*
 * Forwards the chat id and check flag unchanged to the repository's expired feedback card
 * deletion.
 */
package messageusecases

import messagerepository.MessagesRepository

class DeleteFeedbackCardsIfExpiredUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: String, check: Boolean) = repository.deleteFeedbackCardsIfExpired(chatId, check)
}
