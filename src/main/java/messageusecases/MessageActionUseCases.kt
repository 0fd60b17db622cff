/*
 * Asks the repository whether a message action is enabled; unlike the other use cases, this call
 * is not suspending.
 */
package messageusecases

import messageactions.MessageAction
import messagerepository.MessagesRepository

class MessageActionUseCases(private val repository: MessagesRepository) {
    fun execute(action: MessageAction) = repository.isMessageActionEnabled(action)
}
