/*
 * Asks the repository whether feedback has expired; takes no arguments.
 */
package messageusecases

import messagerepository.MessagesRepository

class IsFeedbackExpiredUseCase(private val repository: MessagesRepository) {
    suspend fun execute() = repository.isFeedbackExpired()
}
