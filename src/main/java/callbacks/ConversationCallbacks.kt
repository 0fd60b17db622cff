package callbacks

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import startchat.StartChatResult

/** Start-chat callbacks that the app registers, one per acknowledgement key. */
object ConversationCallbacks {
    private val callbacks = ConcurrentHashMap<String, (StartChatResult) -> Unit>()

    fun register(acknowledgementKey: String, callback: (StartChatResult) -> Unit) {
        callbacks[acknowledgementKey] = callback
    }

    /** Hands [result] to the callback registered for [acknowledgementKey], on the main thread; it gets one result. */
    suspend fun notifyStartChat(acknowledgementKey: String, result: StartChatResult) {
        val callback = callbacks.remove(acknowledgementKey) ?: return
        withContext(Dispatchers.Main) { callback(result) }
    }

    /** Drops the callback: the start-chat request is over. */
    suspend fun completeStartChat(acknowledgementKey: String) {
        callbacks.remove(acknowledgementKey)
    }
}
