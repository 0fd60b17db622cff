package common

import com.zoho.livechat.android.provider.MobilistenInitProvider

object DisplayUtil {
    /** The system's status bar height in pixels, or 0 when it is not known. */
    fun getStatusBarHeight(): Int {
        val resources = MobilistenInitProvider.getAppContext()?.resources ?: return 0
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
