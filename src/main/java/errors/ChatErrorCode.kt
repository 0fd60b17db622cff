/*
 * Named server error codes, each constant carrying its numeric value in code.
 */
package errors

enum class ChatErrorCode(val code: Int) {
    NO_ONLINE_USER_IN_DEPARTMENT(1002),
    CHAT_TRANSFER_ALREADY_IN_PROGRESS(1003)
}
