/*
 * Has the fragment's chat state update the view holder's header view.
 */
package app.chat.fragment

class UpdateChatHeaderCoroutine(
    private val fragment: ChatFragment
) {

    suspend fun run() {
        fragment.chatState.updateHeader(fragment.chatViewHolder.header)
    }
}
