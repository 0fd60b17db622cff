package Yc

import android.view.View
import com.zoho.livechat.android.models.SalesIQChat
import extensions.isNotNA

object j_2 {
    private const val STATUS_ENDED = 7

    /** Whether the message has a uniqueID. */
    fun f(uniqueID: String?): Boolean = uniqueID.isNotNA()

    /** The close dialog is only for a chat that exists and has not ended. */
    fun g(chat: SalesIQChat?): Boolean = chat != null && chat.status != STATUS_ENDED

    /** Whether there is a view to hide the keyboard from. */
    fun e(view: View?): Boolean = view != null
}
