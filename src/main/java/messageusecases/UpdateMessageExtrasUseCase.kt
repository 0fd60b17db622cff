/*
 * Passes a chat id, message id and possibly null extras to the repository to update that message's
 * extras.
 */
package messageusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagerepository.MessagesRepository

class UpdateMessageExtrasUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: String, messageId: String, extras: Message.Extras?) =
        repository.updateMessageExtras(chatId, messageId, extras)
}
