/*
 * Passes the nullable acknowledgement key, nullable chat id and exclusion flag unchanged to the
 * repository's last-message lookup.
 */
package messageusecases

import messagerepository.MessagesRepository

class GetLastMessageUseCase(private val repository: MessagesRepository) {
    suspend fun execute(acknowledgementKey: String?, chatId: String?, excludeVisitorMessages: Boolean) =
        repository.getLastMessage(acknowledgementKey, chatId, excludeVisitorMessages)
}
