/*
 * Gives the Robolectric chat tests a shared base. One ChatServer is started lazily in the
 * companion and shared by every subclass. Before each test, the init content provider is created
 * and the server's url is stored in the SDK preferences. Helpers start a conversation, launch
 * ChatActivity for it and drive or read its views. Work finishes on other threads and on the
 * paused main looper, so the helpers and tests wait through await, which idles that looper between
 * polls.
 */
package com.zoho.livechat.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.recyclerview.widget.RecyclerView
import app.chat.fragment.ChatFragment
import com.zoho.livechat.android.api.ChatApi
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.stubs.ChatServer
import java.util.UUID
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in server, points the SDK at it and launches the chat screen. */
@RunWith(RobolectricTestRunner::class)
abstract class ChatTestBase {
    companion object {
        /**
         * The server starts on first access and is never restarted, so its conversations, messages
         * and settings carry over between tests and test classes. A test that changes settings
         * must put them back.
         */
        val server: ChatServer by lazy { ChatServer().start() }
    }

    @Before
    fun pointAtServer() {
        // Robolectric creates a content provider only when asked; the platform does it at start.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // commit() writes the value synchronously, so the url is stored before the test body runs.
        ChatApi.preferences().edit().putString(ChatApi.SERVER_URL, server.url).commit()
    }

    /**
     * Returns as soon as condition is true, which may be on the first check; otherwise it polls
     * about every 10 ms. With the default 5000 ms that is up to roughly 500 polls, and then check
     * throws IllegalStateException.
     */
    fun await(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // Runs everything posted to the main looper, which Robolectric otherwise leaves
            // queued, so callbacks that change the condition get to run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Each call uses its own new ViewModelStore, so no two callers ever share a view model.
     */
    fun newViewModel(): ChatViewModel =
        ViewModelProvider(ViewModelStore(), ViewModelProvider.NewInstanceFactory()).get(ChatViewModel::class.java)

    /** Starts a conversation through ChatViewModel, as the app does, and waits for its chat. */
    fun startConversation(department: String = "d1"): SalesIQChat {
        // The random key becomes the conversation id under which the chat is looked up below.
        val key = UUID.randomUUID().toString()
        val viewModel = newViewModel()
        viewModel.startNewConversation(key, department, 0, "Visitor", null, false)
        // Compared with false so that a null value also keeps waiting.
        await { viewModel.isChatOpeningApiInProgress == false }
        // The !! throws if no chat was stored under the key once the request has ended.
        return LiveChatUtil.getChatFromConvID(key)!!
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its fragments and
     * views exist when it is returned.
     */
    fun launch(chat: SalesIQChat): ChatActivity = Robolectric.buildActivity(
        ChatActivity::class.java,
        Intent().putExtra("chid", chat.chid).putExtra("conversation_id", chat.convID)
    ).setup().get()

    /**
     * Throws NoSuchElementException if no ChatFragment is attached.
     */
    val ChatActivity.chatFragment get() = supportFragmentManager.fragments.first { it is ChatFragment } as ChatFragment

    /**
     * Takes the same path as a user: it fills the input field, then clicks send.
     */
    fun ChatActivity.send(text: String) {
        findViewById<TextView>(R.id.msg_edit_text).text = text
        findViewById<View>(R.id.send_button).performClick()
    }

    /** The texts of the message rows, newest first. */
    fun ChatActivity.rows(): List<String> {
        // RecyclerView adds child rows only during layout, so the list is measured and laid out by
        // hand in a 1000 by 5000 box. Only rows that fit in that box are read.
        val list = findViewById<RecyclerView>(R.id.message_list)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.message_text).text.toString()
        }
    }
}
