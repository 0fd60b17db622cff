/*
 * Exposes LiveChatUtil.isVoiceMessageEnabled as a no-argument Boolean function object.
 */
package app.chat.fragment

import com.zoho.livechat.android.utils.LiveChatUtil

object VoiceMessageEnabledCheck : () -> Boolean {

    override fun invoke(): Boolean {
        return LiveChatUtil.isVoiceMessageEnabled()
    }
}
