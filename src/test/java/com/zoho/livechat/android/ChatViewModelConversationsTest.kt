/*
 * Tests ChatViewModel's conversation-level calls against the shared server. The calls cover
 * loading the current chat, starting and missing conversations, failures, drafts, unread counts,
 * settings, triggers and logs. Each test uses one lazily created view model. key() makes a fresh
 * conversation key whose ConversationCallbacks result lands in got. Every local broadcast with the
 * receivelivechat action is kept in sent, and last() reads the newest one. Results arrive from
 * background work, so tests wait with await.
 */
package com.zoho.livechat.android

import android.content.*
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import callbacks.ConversationCallbacks
import com.google.gson.JsonParser.parseString
import com.zoho.livechat.android.models.VisitorChat
import com.zoho.livechat.android.modules.messages.domain.entities.*
import com.zoho.livechat.android.utils.*
import commonrepository.CommonRepository
import conversationusecases.GetFlowMessageUseCase.Type.*
import debuginfo.DebugInfoData
import java.util.UUID
import kotlinx.coroutines.runBlocking
import messageactions.MessageAction.*
import org.junit.Assert.assertEquals as eq
import org.junit.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.*
import result.SalesIQResult
import startchat.StartChatError.*
import startchat.StartChatResult.*

class ChatViewModelConversationsTest : ChatTestBase() {
    // Broadcast intents in arrival order, appended by the receiver registered in listen.
    private val sent = mutableListOf<Intent>()
    // Latest callback result for the newest key; each key() call resets it to null.
    private var got: Any? = null
    private val vm by lazy { newViewModel() }

    @Before
    fun listen() = LocalBroadcastManager.getInstance(getApplication()).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { sent += i }
    }, IntentFilter("receivelivechat"))

    // Clears got first, then registers a callback that stores the result for this key.
    private fun key() = UUID.randomUUID().toString().also { got = null; ConversationCallbacks.register(it) { r -> got = r } }
    // The !! fail if the state holds no list or holds a null message.
    private fun texts() = vm.messagesStateFlow.value!!.map { it!!.content }
    private fun sync() = vm.messagesSyncDataStateFlow.value.isAllMessagesReceivedFromTop
    // Waits until more than n broadcasts have arrived, then reads three extras of the newest one;
    // an extra that was not put reads as null.
    private fun last(n: Int) = await { sent.size > n }.let {
        listOf("chid", "conversation_id", "StartWaitingTimer").map { sent.last().extras!!.get(it) }
    }
    private fun open(k: String?, id: String) = vm.setAndRefreshCurrentConversationData(k, id)
    // Leaves a conversation as missed under a new key, with text as its message, and returns the
    // chat stored under that key once the callback has fired.
    private fun missed(text: String) = key().let {
        vm.leaveAsMissedConversation("", it, "d1", text, null)
        await { got != null }
        LiveChatUtil.getChatFromConvID(it)!!
    }

    @Test
    fun loadsOnlyTheCurrentChat() {
        val a = missed("a")
        val b = missed("b")
        open(a.convID, a.chid!!)
        await { texts() == listOf("a") }
        open(b.convID, b.chid!!)
        await { texts() == listOf("b") }
        // Forces the sync flag on. The assertion below expects it off after b is reopened, and
        // expects b's list to ignore the message and unread count given to chat a.
        vm.messagesSyncDataMutableStateFlow.value = MessageSyncData(true)
        open(b.convID, b.chid!!)
        runBlocking {
            vm.addMessage(Message("a2", a.chid!!, "a2", content = "a2"))
            vm.updateUnreadCount(a.convID!!, 1)
        }
        eq(listOf("b", false), texts() + sync())
        // With only a chid, b's list is synced to the top; the unknown chid "none" turns the flag
        // off again.
        open(null, b.chid!!)
        await { sync() }
        open(null, "none")
        await { !sync() }
    }

    @Test
    fun startsANewConversation() {
        val k = key()
        // The assertion below expects this pair, which shows the in-progress flag is still true
        // when the callback runs.
        ConversationCallbacks.register(k) { got = listOf(it, vm.isChatOpeningApiInProgress) }
        vm.startNewConversation(k, "d1", 5, null, null, false)
        // The flag is set synchronously, before the request finishes.
        eq(true, vm.isChatOpeningApiInProgress)
        await { vm.isChatOpeningApiInProgress == false }
        // The server stores the conversation under the key; its chid is read back to build the
        // expected VisitorChat.
        val chid = server.conversations[k]!!["chid"].asString
        eq(listOf(Success(VisitorChat(chid, k, 2, "Sales")), true), got)
        eq(listOf(chid, k, true), last(0))
        // With showQueue set, the second start must broadcast without StartWaitingTimer and leave
        // got null.
        server.conversations[k]!!.addProperty("showQueue", true)
        got = null
        vm.startNewConversation(k, "d1", 0, null, null, true)
        await { vm.isChatOpeningApiInProgress == false }
        eq(listOf(chid, k, null, null), last(1) + got)
    }

    @Test
    fun failsForAnUnknownDepartment() {
        val text = "Department not available"
        val error = Failure(ApiError(1001, text))
        vm.startNewConversation(key(), "zz", 0, null, null, false)
        // The failure must reach both the callback and a toast carrying the server's text.
        await { got == error && ShadowToast.getTextOfLatestToast() == text }
        vm.leaveAsMissedConversation("", key(), "zz", "hi", null)
        // The missed path shows a toast too, so the count reaches 2.
        await { got == error && ShadowToast.shownToastCount() == 2 }
        // A key with no chat yields ChatNotFound.
        vm.invokeStartChatCallbackAsync(key())
        await { got == Failure(ChatNotFound) }
    }

    @Test
    fun leavesAsMissedAndJoins() {
        val events = mutableListOf<String>()
        LiveChatUtil.chatListener = { e, c -> events += "$e ${c?.chid}" }
        // Server events recorded before this point are skipped by comparing counts.
        val n = server.events.size
        val c = missed("hi")
        val k = c.convID!!
        eq(listOf(c.chid, k, true), last(0))
        await { events == listOf("CHAT_MISSED ${c.chid}") && server.events.size == n + 1 }
        // Leaving as missed again with a known chid broadcasts without the timer flag, and adds no
        // server event (checked at the end).
        vm.leaveAsMissedConversation(c.chid!!, k, "d1", "again", null)
        eq(listOf(c.chid, k, null), last(1))
        vm.join(c.chid!!, k)
        await { server.conversations[k]!!["joined"].asBoolean }
        eq(n + 1, server.events.size)
    }

    @Test
    fun keepsDraftsAndUnreadCount() {
        val c = startConversation()
        // The broadcast from starting the chat comes first, so the draft's broadcast is the
        // second.
        await { sent.size == 1 }
        open(c.convID, c.chid!!)
        vm.saveDraft("draft")
        vm.loadDraftIntoConversation()
        await { texts() == listOf("draft") }
        eq(listOf(c.chid, null, null), last(1))
        // With a message under edit, the next draft is added as a second entry rather than
        // replacing the first.
        vm.currentEditMessage.value = Message("e", c.chid!!, "e")
        vm.saveDraft("more")
        vm.loadDraftIntoConversation()
        await { texts() == listOf("draft", "more") }
        // The new count reaches the server, but no broadcast is sent: sent stays at 2.
        runBlocking { vm.updateUnreadCount(c.convID!!, 4) }
        ShadowLooper.idleMainLooper()
        eq(2, sent.size)
        eq(4, server.conversations[c.convID]!!["unreadCount"].asInt)
    }

    @Test
    fun answersSettingsAndStatus() {
        // Turns the Edit action on and multiple-chat restriction off together, or the reverse.
        fun set(on: Boolean) = server.settings.run {
            getAsJsonObject("messageActions").addProperty("Edit", on)
            addProperty("multipleChatRestricted", !on)
        }
        set(false)
        // Settings are fetched while Edit is off and restriction is on. The server is changed back
        // afterwards, but the answers below still follow the fetched copy.
        runBlocking { CommonRepository.getInstance().fetchSettings() }
        set(true)
        eq(listOf(true, false), listOf(Copy, Edit).map(vm::isActionEnabled))
        vm.isMultipleChatRestrictedAsync { got = it }
        await { got == true }
        val c = startConversation()
        // Maps the Missed flow message of this conversation to "Left".
        server.conversations[c.convID]!!.add("flowMessages", parseString("""{"Missed":"Left"}"""))
        runBlocking { vm.updateUnreadCount(c.convID!!, 0) }
        open(c.convID, c.chid!!)
        // A null chid falls back to the open chat; a type with no flow message yields "".
        eq(listOf("Left", "Left", ""), listOf(vm.getStatusMessage(c.chid, Missed), vm.getStatusMessage(null, Missed), vm.getStatusMessage(null, Queue)))
    }

    @Test
    fun triggersAndLogs() {
        val id = key()
        val json = parseString("""{"chid":"$id","triggerId":"t1","preview":true,"triggered":true}""")
        // Both the API result data and the server's last recorded trigger must equal the same
        // JSON.
        eq(listOf(json, json), listOf((runBlocking { vm.initiateTriggerApi(id, "t1", true) } as SalesIQResult.Success<*>).data, server.triggers.last()))
        val file = ChatFileUtil.getFileFromDisk(id)
        // Each entry goes on its own line and a blank line closes the call; later calls append. So
        // a and b give "a\nb\n\n", then c gives "a\nb\n\nc\n\n".
        vm.sendLog("e", null, id, arrayListOf("a", "b"))
        await { file.exists() && file.readText() == "a\nb\n\n" }
        vm.sendLog("e", null, id, arrayListOf("c"))
        await { file.readText() == "a\nb\n\nc\n\n" }
        vm.logDebugInfo(DebugInfoData(id, mapOf()))
        await { server.debugInfo.any { it["tag"].asString == id } }
    }
}
