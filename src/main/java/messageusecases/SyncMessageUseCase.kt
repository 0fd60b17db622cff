/*
 * Syncs one message through the repository; addToLastIfNoDate defaults to true when a caller omits
 * it.
 */
package messageusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagerepository.MessagesRepository

class SyncMessageUseCase(private val repository: MessagesRepository) {
    suspend fun execute(message: Message, addToLastIfNoDate: Boolean = true) =
        repository.syncMessage(message, addToLastIfNoDate)
}
