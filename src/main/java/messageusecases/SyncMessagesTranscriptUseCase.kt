/*
 * Forwards a transcript sync request, with its token, keys, timestamps and foreground flag,
 * straight to the repository.
 */
package messageusecases

import messagerepository.MessagesRepository

class SyncMessagesTranscriptUseCase(private val repository: MessagesRepository) {
    /**
     * Tells the repository which end of the transcript to sync; it is passed through without use
     * here.
     */
    enum class SyncType { Top, Bottom }

    suspend fun execute(
        token: String?,
        acknowledgementKey: String?,
        chatId: String,
        triggerType: String?,
        clientMessageId: String?,
        tts: Long?,
        cts: Long?,
        appInForeground: Boolean,
        syncType: SyncType
    ) = repository.syncMessagesTranscript(
        token, acknowledgementKey, chatId, triggerType, clientMessageId, tts, cts, appInForeground, syncType
    )
}
