/*
 * Shows the close-chat dialog for the fragment's chat once the chat is looked up off the main
 * thread and ChatChecks allows it. Confirming and dismissing both end by finishing the hosting
 * activity.
 */
package app.chat.fragment

import android.content.DialogInterface
import com.zoho.livechat.android.R.string as s_2
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.withContext
import Yc.ChatChecks
import kotlinx.coroutines.Dispatchers

class ShowCloseDialogCoroutine(
    private val fragment: ChatFragment
) {

    suspend fun run() {
        // Looks up by convId first, then chatId, inside withContext(Dispatchers.IO).
        val chat = withContext(Dispatchers.IO) {
            LiveChatUtil.getChatFromConvID(fragment.convId)
                ?: LiveChatUtil.getChat(fragment.chatId)
        }

        // No dialog is shown unless ChatChecks.canShowCloseDialog accepts the chat.
        if (!ChatChecks.canShowCloseDialog(chat)) {
            return
        }

        // The strings are read after withContext has returned to the caller's context.
        val title = fragment.getString(s_2.P2)
        val message = fragment.getString(s_2.E2)

        // The keyboard is hidden only when ChatChecks.canHideKeyboard(view) holds.
        if (ChatChecks.canHideKeyboard(fragment.view)) {
            LiveChatUtil.hideKeyboard(fragment.view)
        }

        // The two-argument listener and the one-argument listener both finish the activity, so
        // either way out of the dialog closes it.
        fragment.showCloseDialog(
            title,
            message,
            { _, _ -> finishActivityOnOk(fragment) },
            { _ -> finishActivityOnDismiss(fragment) }
        )
    }

    /**
     * Does nothing when the fragment no longer has an activity.
     */
    private fun finishActivityOnOk(fragment: ChatFragment) {
        fragment.activity?.finish()
    }

    private fun finishActivityOnDismiss(fragment: ChatFragment) {
        fragment.activity?.finish()
    }
}
