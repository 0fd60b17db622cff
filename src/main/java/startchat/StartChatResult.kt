/*
 * Holds either the started chat's visitor details or a start error; the companion factories return
 * the base type, so callers hold StartChatResult rather than a subclass.
 */
package startchat

import com.zoho.livechat.android.models.VisitorChat

/** What the app's start-chat callback receives. */
sealed class StartChatResult {
    data class Success(val visitorChat: VisitorChat) : StartChatResult()

    data class Failure(val error: StartChatError) : StartChatResult()

    companion object {
        fun success(visitorChat: VisitorChat): StartChatResult = Success(visitorChat)

        fun failure(error: StartChatError): StartChatResult = Failure(error)
    }
}
