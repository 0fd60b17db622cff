/*
 * Function object that builds a fresh ChatFragment.ChatState on every invocation.
 */
package app.chat.fragment

object ChatStateFactory : () -> ChatFragment.ChatState {

    override fun invoke(): ChatFragment.ChatState {
        return ChatFragment.ChatState()
    }
}
