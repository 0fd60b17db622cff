/*
 * Shows a short toast on the chat fragment when a transfer reports an error, choosing the text by
 * error code; cancel and success do nothing.
 */
package app.chat.fragment

import android.widget.Toast
import callbacks.TransferListener
import errors.ChatErrorCode
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R.string as s_2
import com.zoho.livechat.android.utils.MobilistenUtil
import kotlinx.coroutines.launch

class TransferCallback(private val chatFragment: ChatFragment) : TransferListener {
    override fun onCancel() {
    }

    override fun onError(title: String, code: Int, message: String) {
        // Runs in the fragment's lifecycle scope, so nothing is shown once that scope is
        // cancelled.
        chatFragment.lifecycleScope.launch {
            // Only the code picks the text. The title and message are ignored, and any unlisted
            // code falls back to s_2.b3.
            val errorMessage = when (code) {
                ChatErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code -> chatFragment.getString(s_2.W2)
                ChatErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code -> chatFragment.getString(s_2.V2)
                else -> chatFragment.getString(s_2.b3)
            }
            MobilistenUtil.showToast(errorMessage, Toast.LENGTH_SHORT)
        }
    }

    override fun onSuccess() {

    }
}
