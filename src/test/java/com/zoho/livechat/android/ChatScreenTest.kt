/*
 * Robolectric tests of the chat screen against the test server: message order and scroll, sending
 * text and department names, start-chat callbacks, upload progress, settings and status sync, and
 * the close dialog. Each test launches ChatActivity on a chat and polls with await. cells reads
 * one view from each row child, giving empty text when it is hidden, so it lines up with rows().
 */
package com.zoho.livechat.android

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.fragment.*
import callbacks.ConversationCallbacks
import com.zoho.livechat.android.api.ChatApi
import com.zoho.livechat.android.models.*
import com.zoho.livechat.android.modules.messages.domain.entities.*
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil.getChat
import com.zoho.livechat.android.utils.ChatInputData
import conversationrepository.ConversationsRepository
import java.io.File
import kotlinx.coroutines.*
import messagerepository.MessagesRepository
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import startchat.StartChatError.*
import startchat.StartChatResult.Companion.failure
import startchat.StartChatResult.Companion.success

class ChatScreenTest : ChatTestBase() {
    private fun ChatActivity.cells(id: Int = R.id.message_status) = rows().indices.map {
        findViewById<RecyclerView>(R.id.message_list).getChildAt(it).findViewById<TextView>(id)
            .run { if (isVisible) "$text" else "" }
    }

    private fun ChatActivity.input() = "${findViewById<TextView>(R.id.msg_edit_text).text}"

    private fun contents(ch: SalesIQChat) = server.messages(ch.chid!!).map { it["content"].asString }

    @Test
    fun showsMessagesNewestFirst() {
        val ch = startConversation()
        val chid = ch.chid!!
        "abc".forEach { ChatApi.request("POST", "/chats/$chid/messages", mapOf("message" to mapOf("uniqueID" to "$it", "content" to "$it"))) }
        // Server times 9, 8, 7 make a the newest; x, saved only locally with no server time set
        // here, must follow a, b, c.
        server.messages(chid).forEachIndexed { i, m -> m.addProperty("serverTime", 9 - i) }
        runBlocking { MessagesRepository.getInstance().saveMessage(Message("x", chid, "x", content = "x")) }
        val a = launch(ch)
        await { a.rows() == listOf("a", "b", "c", "x") }
        assertEquals("Sales", a.findViewById<TextView>(R.id.chat_header).text)
    }

    @Test
    fun opensAtTheNewestMessage() {
        val ch = startConversation()
        runBlocking { (1..40L).forEach { MessagesRepository.getInstance().saveMessage(Message("$it", ch.chid!!, "$it", serverTime = it)) } }
        val list = launch(ch).findViewById<RecyclerView>(R.id.message_list)
        await { list.adapter!!.itemCount == 40 }
        // Manual layout gives the list a height; with reversed layout, position 0, the newest
        // message, must be visible on open.
        list.measure(0, 0)
        list.layout(0, 0, 100, 300)
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun sendsTypedText() {
        val ch = startConversation()
        val a = launch(ch)
        // Reads the stored chat afresh each time, so draft checks see what the screen saved.
        val stored = { getChat(ch.chid)!! }
        stored().setDraft("d")
        a.send("  ")
        // Blank input is refused with a toast and leaves both the field and the saved draft
        // unchanged.
        await { ShadowToast.getTextOfLatestToast() == "Type a message to send" }
        assertEquals("  " to "d", a.input() to stored().draft)
        a.send("one")
        await { a.chatFragment.salesIQChat?.rchatid != null }
        val seen = mutableListOf<Any>()
        // Unconfined runs the collector at each emission, so distinct must show message two going
        // Sending then Sent and nothing else.
        val job = CoroutineScope(Dispatchers.Unconfined).launch {
            MessagesRepository.getInstance().messages(ch.chid!!).collect { l -> l.find { it.content == "two" }?.let { seen += it.status } }
        }
        a.send("two")
        await { a.rows() == listOf("two", "one") && a.cells() == listOf("Sent", "Sent") }
        job.cancel()
        assertEquals(listOf(Message.Status.Sending, Message.Status.Sent), seen.distinct())
        assertEquals(listOf("one", "two"), contents(ch))
        // A sent message clears both the field and the stored draft.
        assertEquals("" to "", a.input() to stored().draft)
    }

    @Test
    fun sendsDepartmentName() {
        val ch = startConversation()
        val old = server.settings["departments"]
        // Duplicates the first department so two names exist, and restores the original in finally
        // once the screen has read both.
        server.settings.add("departments", old.deepCopy().asJsonArray.apply { add(get(0)) })
        val a = try { launch(ch).also { await { ChatInputData.departmentNames().size == 2 } } } finally { server.settings.add("departments", old) }
        a.send("typed")
        // The department name goes out before the text: shown as typed, Sales, and stored as
        // Sales, typed.
        await { a.rows() == listOf("typed", "Sales") && a.cells() == listOf("Sent", "Sent") }
        assertEquals(listOf("Sales", "typed"), contents(ch))
    }

    @Test
    fun firstMessageReportsStartedChat() {
        val ch = startConversation()
        val got = mutableListOf<Any>()
        ConversationCallbacks.register(ch.convID!!) { got += it }
        // The opening-call flag is set during the send; the callback must fire once with the
        // started chat, and the flag must end false.
        val vm = launch(ch).run { chatFragment.chatViewModel.apply { isChatOpeningApiInProgress = true; send("hi") } }
        await { got.size == 1 }
        // The 300 ms timeout is expected, and runCatching drops it.
        runCatching { await(300) { got.size > 1 } }
        val started = success(VisitorChat(ch.chid, ch.convID, 2, "Sales"))
        assertEquals(listOf(started, false), got + vm.isChatOpeningApiInProgress!!)
    }

    @Test
    fun failedFirstMessage() {
        val got = mutableListOf<Any>()
        val k = "k${System.nanoTime()}"
        // Runs with a fresh conversation id and with none, which registers under the empty string;
        // chats saved only locally must show Failure and the toast Chat not found.
        for (convId in listOf(k, null)) {
            val ch = SalesIQChat(convId, "g$convId", "v", status = 2)
            ConversationsRepository.getInstance().saveChat(ch)
            ConversationCallbacks.register(convId ?: "") { got += it }
            ShadowToast.reset()
            val a = launch(ch).apply { send("hi") }
            await { a.cells() == listOf("Failure") && ShadowToast.getTextOfLatestToast() == "Chat not found" }
        }
        runCatching { await(300) { got.size > 1 } }
        // Only one callback may arrive across both runs.
        assertEquals(listOf(failure(ApiError(404, "Chat not found"))), got)
    }

    @Test
    fun showsUploadProgress() {
        val ch = startConversation()
        ChatApi.request("POST", "/chats/${ch.chid}/messages", mapOf("message" to mapOf("uniqueID" to "x", "content" to "x")))
        val a = launch(ch)
        val vm = a.chatFragment.chatViewModel
        val fifo = File.createTempFile("fifo", "").apply { delete(); deleteOnExit() }
        // A named pipe stalls the upload until the test writes, so progress can be seen
        // mid-transfer; this needs the mkfifo command.
        ProcessBuilder("mkfifo", "$fifo").start().waitFor()
        vm.sendMessage(ch.convID, ch.chid!!, "v", null, clientMessageId = "up", file = fifo)
        await { a.rows() == listOf(fifo.name, "x") && vm.messageDataTransferProgressStateFlow.value.isNotEmpty() }
        fifo.outputStream().use {
            it.write(9)
            await { a.cells(R.id.message_progress) == listOf("100%", "") }
        }
        // Closing the pipe ends the upload: both rows read Sent and progress is hidden.
        await { a.cells() == listOf("Sent", "Sent") && a.cells(R.id.message_progress) == listOf("", "") }
    }

    @Test
    fun syncFollowsServer() {
        val ch = startConversation()
        fun share(on: Boolean) = listOf("fileSharingEnabled", "voiceMessageEnabled").forEach { server.settings.addProperty(it, on) }
        share(false)
        // With file sharing and voice messages off on the server, attach must hide and the voice
        // check must turn false; finally turns both back on.
        val f = try {
            launch(ch).chatFragment.also { await { !it.chatViewHolder.attachButton.isVisible && !VoiceMessageEnabledCheck() } }
        } finally { share(true) }
        for (status in 6..7) {
            // For server status 6 and then 7, each sync must store 6 and turn both checks back on.
            server.conversations[ch.convID]!!.addProperty("status", status)
            runBlocking { SyncConversationCoroutine(f).run() }
            assertEquals(6, getChat(ch.chid)!!.status)
            assertTrue(FileSharingEnabledCheck() && VoiceMessageEnabledCheck())
            f.salesIQChat = null
        }
        // ChatStateFactory gives a new object per call, GsonSupplier the shared Gson, and
        // AnnonIdSupplier the stored annon_id.
        assertNotSame(ChatStateFactory(), ChatStateFactory())
        assertSame(json.GsonProvider.gson(), ChatFragment.GsonSupplier())
        assertEquals(ChatFragment.AnnonIdSupplier(), ChatApi.preferences().getString("annon_id", null))
    }

    @Test
    fun closeDialogFinishesActivity() {
        val ch = startConversation()
        // Points the fragment at the unknown conversation none and presses back; returns the
        // activity and any dialog shown.
        fun open(): Pair<ChatActivity, AlertDialog?> {
            val a = launch(ch)
            ShadowDialog.reset()
            a.chatFragment.convId = "none"
            a.onBackPressedDispatcher.onBackPressed()
            await { ShadowDialog.getLatestDialog() != null || a.isFinishing }
            return a to ShadowDialog.getLatestDialog() as AlertDialog?
        }
        val (a, dialog) = open()
        // The dialog's message is E2; its positive button and dismissal each finish the activity.
        assertEquals("E2", "${dialog!!.findViewById<TextView>(android.R.id.message)!!.text}")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { a.isFinishing }
        val (b, shown) = open()
        shown!!.dismiss()
        await { b.isFinishing }
        val (c, detached) = open()
        // Without the fragment, the positive button only closes the dialog.
        c.supportFragmentManager.beginTransaction().remove(c.chatFragment).commitNow()
        detached!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { !detached.isShowing }
        assertFalse(c.isFinishing)
        // With status 7 both on the server and in the store, back finishes without a dialog.
        server.conversations[ch.convID]!!.addProperty("status", 7)
        getChat(ch.chid)!!.status = 7
        open().let { assertTrue(it.second == null && it.first.isFinishing) }
    }
}
