package errors

import result.SalesIQResult

open class UiError(val code: Int, val message: String?) {
    enum class Module { Conversations, Messages }

    companion object {
        fun from(error: SalesIQResult.Error, module: Module): UiError =
            UiError(error.code ?: -1, error.message ?: "$module request failed")
    }
}

object GenericError : UiError(-1, "Something went wrong, please try again")

/** Errors that the SDK handles itself, so no toast is shown for them. */
object IgnoredConversationError : UiError(600, null)

object IgnoredMessageError : UiError(601, null)

object IgnoredSyncError : UiError(602, null)
