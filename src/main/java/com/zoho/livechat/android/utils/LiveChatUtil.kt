/*
 * Static helpers of the chat SDK built around the app context from MobilistenInitProvider. Chat
 * lookups go to the ConversationsRepository singleton. Flags and ids come from the ChatApi
 * preferences. There is also logging, a listener the app registers for chat events, and UI helpers
 * for links, the clipboard and the keyboard. The settings, link and clipboard helpers do nothing,
 * or return null or false, when the context is unknown. getAnnonID instead needs the context,
 * because ChatApi.preferences throws without it.
 */
package com.zoho.livechat.android.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.zoho.livechat.android.api.ChatApi
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.VisitorChat
import com.zoho.livechat.android.provider.MobilistenInitProvider
import conversationrepository.ConversationsRepository
import java.util.UUID

object LiveChatUtil {
    private const val TAG = "LiveChat"

    /** Registered by the app; receives chat events such as "CHAT_MISSED". */
    var chatListener: ((String, SalesIQChat?) -> Unit)? = null

    /** The settings, or null before the app context is known. */
    private fun settings(): SharedPreferences? = MobilistenInitProvider.getAppContext()?.let { ChatApi.preferences() }

    fun getChatWithAnyId(id: String?): SalesIQChat? = ConversationsRepository.getInstance().getChatWithAnyId(id)

    fun getChatFromConvID(convId: String?): SalesIQChat? = ConversationsRepository.getInstance().getChatFromConvID(convId)

    fun getChat(chatId: String?): SalesIQChat? = ConversationsRepository.getInstance().getChat(chatId)

    /**
     * Maps chid to chatId and convID to conversationId.
     */
    fun getVisitorChatObject(chat: SalesIQChat): VisitorChat =
        VisitorChat(chat.chid, chat.convID, chat.status, chat.departmentName)

    fun log(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }

    fun log(message: String) {
        Log.d(TAG, message)
    }

    /**
     * Has three results: null when the setting is absent or the context is unknown, otherwise the
     * stored value.
     */
    fun isMultipleChatRestricted(): Boolean? =
        settings()?.takeIf { it.contains("multipleChatRestricted") }?.getBoolean("multipleChatRestricted", false)

    /**
     * An absent setting or an unknown context reads as false.
     */
    fun isFileSharingEnabled(): Boolean = settings()?.getBoolean("fileSharingEnabled", false) ?: false

    fun isVoiceMessageEnabled(): Boolean = settings()?.getBoolean("voiceMessageEnabled", false) ?: false

    fun getAppID(): String? = settings()?.getString("app_id", null)

    /** The visitor's anonymous id: made once, then kept in the settings. */
    @Synchronized
    fun getAnnonID(): String {
        // @Synchronized stops two first calls in this process from making different ids. apply
        // writes to disk asynchronously, but the new value is visible in memory at once.
        val preferences = ChatApi.preferences()
        return preferences.getString("annon_id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("annon_id", it).apply() }
    }

    fun triggerChatListener(event: String, chat: SalesIQChat?) {
        // Does nothing when no listener is registered; the listener runs on the caller's thread.
        chatListener?.invoke(event, chat)
    }

    fun openUrl(url: String) {
        val context = MobilistenInitProvider.getAppContext() ?: return
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context.
            // If no app can handle the URL, the exception is logged instead of thrown.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            log(e)
        }
    }

    fun copyText(text: String) {
        val clipboard = MobilistenInitProvider.getAppContext()
            ?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // Replaces the clipboard's primary clip with a plain-text clip labelled "message".
        clipboard?.setPrimaryClip(ClipData.newPlainText("message", text))
    }

    fun hideKeyboard(view: View?) {
        // A null view does nothing; the view's window token selects the window whose keyboard is
        // hidden.
        view ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** True when the suggestions are the departments only (see `ChatInputData.departmentNames()`), i.e. there are any. */
    fun hasOnlyDepartmentsSuggestions(suggestions: List<String>): Boolean = suggestions.isNotEmpty()
}
