/*
 * Forwards a list of messages, with the acknowledgement key, chat id and visitor id, to the
 * repository call that sends them as one message.
 */
package messageusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagerepository.MessagesRepository

class SendAllMessageAsSingleMessageUseCase(private val repository: MessagesRepository) {
    suspend fun execute(acknowledgementKey: String?, chatId: String, visitorId: String, messages: List<Message>) =
        repository.sendAllMessageAsSingleMessage(acknowledgementKey, chatId, visitorId, messages)
}
