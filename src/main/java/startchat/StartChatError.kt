/*
 * Says why starting a chat failed: the chat was not found, or an API error with a code and
 * message.
 */
package startchat

sealed class StartChatError {
    object ChatNotFound : StartChatError()

    data class ApiError(val code: Int, val message: String?) : StartChatError()
}
