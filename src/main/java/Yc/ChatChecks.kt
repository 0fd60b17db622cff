package Yc

import android.view.View
import com.zoho.livechat.android.models.SalesIQChat
import extensions.isNotNA

object ChatChecks {
    private const val STATUS_ENDED = 7

    /** Whether the message has a uniqueID. */
    fun hasUniqueId(uniqueID: String?): Boolean = uniqueID.isNotNA()

    /** The close dialog is only for a chat that exists and has not ended. */
    fun canShowCloseDialog(chat: SalesIQChat?): Boolean = chat != null && chat.status != STATUS_ENDED

    /** Whether there is a view to hide the keyboard from. */
    fun canHideKeyboard(view: View?): Boolean = view != null
}
