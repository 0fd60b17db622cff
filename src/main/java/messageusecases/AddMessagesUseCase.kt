/*
 * Forwards message lists to the repository unchanged; neither overload checks its arguments, so
 * all handling happens in the repository.
 */
package messageusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagerepository.MessagesRepository

class AddMessagesUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: Long?, messages: List<Message>) = repository.addMessages(chatId, messages)

    suspend fun execute(messages: List<Message>, addToLastIfNoDate: Boolean) =
        repository.addMessages(messages, addToLastIfNoDate)
}
