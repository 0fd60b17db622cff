package sdkstate

import com.zoho.livechat.android.api.ChatApi
import com.zoho.livechat.android.provider.MobilistenInitProvider

object SdkState {
    /** Messages can be synced once the app context is known and a server URL is set. */
    fun canSyncMessages(): Boolean =
        MobilistenInitProvider.getAppContext() != null &&
            ChatApi.preferences().getString(ChatApi.SERVER_URL, null) != null
}
