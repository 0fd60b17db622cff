/*
 * Tests ChatViewModel's message operations, each test on its own lazily started conversation.
 * Helpers read a message back three ways: loc from the local MessagesRepository flow, srv from the
 * server's copy, and job from UploadJobsHolder. Most tests use vm(), which binds a new view model
 * through setAndRefreshCurrentConversationData. Some tests set only chatId instead. Sends, syncs
 * and deletes finish in the background, so checks await them.
 */
package com.zoho.livechat.android

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType.*
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Status.*
import com.zoho.livechat.android.modules.messages.ui.viewmodels.*
import com.zoho.livechat.android.utils.UploadJobsHolder.uploadJobs
import java.io.File.createTempFile
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast

class ChatViewModelMessagesTest : ChatTestBase() {
    /**
     * JUnit makes a new instance for each test, so each test starts its own conversation on first
     * use.
     */
    private val c by lazy { startConversation() }
    private val id get() = c.chid!!
    private fun vm() = newViewModel().apply { setAndRefreshCurrentConversationData(c.convID, id) }
    /**
     * uniqueID, id and content all equal u, so one string finds the message in every helper.
     */
    private fun msg(u: String, type: Message.MessageType = Text, time: Long? = null) =
        Message(u, id, u, content = u, messageType = type, serverTime = time, sender = c.visitorid)
    /**
     * Takes only the first emission of the chat's flow; null if no message has that uniqueID.
     */
    private fun loc(u: String) = runBlocking { messagerepository.MessagesRepository.getInstance().messages(id).first() }.find { it.uniqueID == u }
    private fun srv(u: String) = server.messages(id).find { it["uniqueID"].asString == u }
    /**
     * Jobs are keyed by chid and uniqueID joined by an underscore, so job "f1" of chat "c9" sits
     * under "c9_f1".
     */
    private fun job(u: String) = uploadJobs[id + "_" + u]
    private fun ChatViewModel.send(t: String?, u: String, f: java.io.File? = null, fwd: Boolean = false) =
        sendMessage(c.convID, id, c.visitorid!!, t, clientMessageId = u, file = f, isForward = fwd)
    private fun ChatViewModel.sync(first: Boolean, ch: String = id, done: (Boolean) -> Unit) =
        syncMessagesTranscript(null, null, ch, null, firstApiCall = first, onComplete = done)

    @Test fun addsLocally() = vm().run {
        var done = false; addMessageAsync(msg("a")) { done = true }
        // The callback runs and the stored copy gains a serverTime.
        await { done && getMessage("a")?.serverTime != null }
        // With a reply target set and the second argument true, b is stored with rmd pointing at
        // a, and the dismiss flag is raised.
        replyMessageUId.value = "a"; addMessageAsync(msg("b"), true)
        await { loc("b")?.rmd?.id == "a" && dismissEditReplyLayoutInNextUpdate }
        // Adding without that argument lowers the flag again.
        addMessageAsync(msg("c")); assertFalse(dismissEditReplyLayoutInNextUpdate)
        // While a message is under edit, e is not stored by any of the three calls; f is stored
        // once editing ends.
        currentEditMessage.value = msg("a")
        addMessageBlocking(msg("e")); addMessageAsync(msg("e")); syncMessagesAsync(listOf(msg("e")))
        currentEditMessage.value = null; syncMessagesAsync(listOf(msg("f")))
        await { loc("f") != null }; assertNull(loc("e"))
    }

    @Test fun showsTyping() = runTest {
        launch { TypingStatusUpdater(2, newViewModel(), listOf(msg("a").copy(meta = Message.Meta(1)), msg("b")))() }
        // Virtual time adds up: at 500, 1500, 2900 and 3100 ms the typing message must be a, b, b
        // and then none.
        listOf(500L to "a", 1000L to "b", 1400L to "b", 200L to null).forEach { (ms, u) ->
            advanceTimeBy(ms); assertEquals(listOfNotNull(u), listOf("a", "b").filter { loc(it)!!.isTyping })
        }
    }

    @Test fun sendsMessages() = vm().run {
        send("hi", "s1"); await { loc("s1")?.status == Sent }
        // The reply target survives the send while the dismiss flag is true, and the server copy
        // of s2 points at s1.
        replyMessageUId.value = "s1"; dismissEditReplyLayoutInNextUpdate = true; send("re", "s2")
        assertEquals("s1", replyMessageUId.value); await { srv("s2")?.getAsJsonObject("rmd")?.get("id")?.asString == "s1" }
        dismissEditReplyLayoutInNextUpdate = false; currentEditMessage.value = loc("s1")
        // A forward clears both the reply target and the edit state.
        send("fw", "s4", fwd = true); assertEquals(null to null, replyMessageUId.value to currentEditMessage.value)
        // With s1 under edit, sending under s3 changes s1's content on the server. Neither s3 nor
        // the forwarded s4 is stored there, and s1 gets no upload job.
        currentEditMessage.value = loc("s1"); send("edited", "s3")
        await { srv("s1")!!["content"].asString == "edited" }
        assertEquals(listOf(null, null, null), listOf(srv("s3"), srv("s4"), job("s1")))
        // A file send registers an upload job under its uniqueID.
        send(null, "f1", createTempFile("upl", null)); assertNotNull(job("f1"))
    }

    @Test fun sendsAllAndCancels() = vm().run {
        // a and b are stored first, then sent as one message under a single job whose content
        // joins them with a newline.
        sendAllAsSingleMessage(c.convID, id, c.visitorid!!, listOf(msg("a"), msg("b")).onEach(::addMessageBlocking))
        assertSame(job("a")!!, job("b")); await { srv("a")?.get("content")?.asString == "a\nb" }
        // The pipe holds the upload until written to.
        val pipe = createTempFile("upl", null).apply { delete() }; ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        // The temp path is deleted and recreated as a named pipe by mkfifo, which must exist on
        // the host. Reading the pipe blocks until a writer opens it.
        send(null, "f", pipe); val j = job("f")!!
        cancelMessageTransfer(id, "f"); await { j.isCancelled }
        // Writing one byte unblocks the reader; the thread is a daemon, so the JVM does not wait
        // on it.
        Thread { pipe.writeBytes(byteArrayOf(1)) }.apply { isDaemon = true }.start()
        await { j.isCompleted }; idleMainLooper()
        // The cancelled transfer leaves no server copy and shows no toast, and b is never stored
        // on its own.
        assertEquals(listOf(null, null, null), listOf(srv("b"), srv("f"), toast()))
    }

    @Test fun retriesSending() = vm().run {
        addMessageBlocking(msg("r")); var ok: Boolean? = null; retrySendingMessage(loc("r")!!) { ok = it }
        await { ok == true && srv("r") != null }
        // A message that was never stored fails, with the generic error shown as a toast.
        retrySendingMessage(msg("no")) { ok = it }; await { ok == false && toast() == errors.GenericError.message }
        // A chained message is retried through its chained ids, which share one job.
        retrySendingMessage(msg("x").copy(isChainedMessage = true, extras = Message.Extras(chainedMessageIds = listOf("y", "z"))))
        assertSame(job("y")!!, job("z"))
    }

    @Test fun deletesMessages() = newViewModel().run {
        chatId = id
        val l = listOf("a", "b", "c").onEach { send(it, it) }
        await { l.all { loc(it)?.status == Sent } }
        // Without the flag only the local copy of a goes; with true, b's server copy goes.
        deleteMessage(id, "a"); deleteMessage(id, "b", true)
        await { loc("a") == null && srv("b") == null }; assertNotNull(srv("a"))
        // Deleting from the remote also clears the reply target.
        replyMessageUId.value = "x"; currentEditMessage.value = loc("c"); deleteMessageFromRemote(c.convID!!, "c")
        await { srv("c") == null && loc("c") == null && replyMessageUId.value == null }
        // Deleting by type removes the question message q.
        addMessageBlocking(msg("q", Question)); deleteMessage(id, Question)
        runBlocking { commonrepository.CommonRepository.getInstance().fetchSettings() }; addMessageBlocking(msg("fb", Feedback, 1))
        // After the fetch, feedback with serverTime 1 counts as expired for this view model, but
        // not for a fresh one with no chatId.
        assertTrue(runBlocking { isFeedbackExpired() && !newViewModel().isFeedbackExpired() })
        deleteFeedbackCardsIfExpired(id); await { loc("fb") == null && loc("q") == null }
    }

    @Test fun syncsTranscript() = newViewModel().run {
        send("o", "o"); await { loc("o")?.status == Sent }
        deleteMessage(id, "o"); await { loc("o") == null }
        var n = 0; var seen = true
        // A first call made while another sync is running is not accepted: its callback must never
        // run, or n would be 9 instead of 1.
        sync(false) { if (it) n++ }; sync(true) { n = 9 }
        // The non-first sync brings o back from the server into the local store.
        await { n == 1 && loc("o") != null }
        // Retried until accepted.
        await { if (n == 1) sync(true) { seen = isInitialTranscriptCallCompleted; n++ }; n == 2 }
        // The accepted first call's callback ran before either flag was set, so seen must be
        // false.
        await { isInitialTranscriptCallCompleted }; assertFalse(seen || isMessagesReceivedAfterFirstApi)
        await { isMessagesReceivedAfterFirstApi }; assertNull(getMessage("o"))
        // An unknown chat ends with a false result and a toast.
        await { if (n == 2) sync(true, "nochat") { if (!it) n++ }; n == 3 }
        await { toast() == "Chat not found" }
        // A later first call puts o back into the view model's list.
        await { if (n == 3) sync(true) { n++ }; n == 4 }
        await { getMessage("o") != null }
    }

    @Test fun answersQueries() = vm().run {
        assertNull(getQuestionBlocking(id))
        // Times rise from 1 to 5, so z is newest and sits at position 0, while a sits at 4.
        listOf(msg("a", time = 1), msg("op", time = 2).copy(sender = "op"), msg("q", Question, 3), msg("q2", Question, 4), msg("z", time = 5))
            .forEach(::addMessageBlocking)
        await { getMessagePositionUID("z") == 0 }
        // An unknown id gives -1 by id and by uniqueID.
        assertEquals(listOf(4, -1, -1), listOf("a", "x").map(::getMessagePositionById) + getMessagePositionUID("x"))
        runBlocking {
            // The first and last messages are a and z; both question lookups return the later
            // question, q2.
            assertEquals(listOf("a", "z", "q2", "q2"), listOf(getFirstMessage(null, id), getLastMessage(null, id),
                getQuestion(id), getQuestionBlocking(id)).map { it!!.id })
        }
        // The only message whose sender is not the visitor is op.
        var op: Message? = null; getLastOperatorMessage { op = it }; await { op?.id == "op" }
    }

    @Test fun keepsMessageState() = newViewModel().run {
        chatId = id // no refresh racing
        send("m", "m"); await { loc("m")?.status == Sent }
        updateMessageExtras("m", Message.Extras("f")); updateMessageStatus(id, "m", Read)
        // The server waits while we hold its lock.
        synchronized(server.conversations) {
            // Unconfined runs each coroutine on this thread until it first suspends. The first
            // read blocks on the server, and the second must finish at once while the first is
            // still in flight.
            val s = CoroutineScope(Dispatchers.Unconfined)
            s.launch { readMessage(id, "m") }
            assertTrue(s.launch { readMessage(id, "m") }.isCompleted)
        }
        await { loc("m")!!.run { extras?.fileName == "f" && status == Read && isRead } && srv("m")!!["isRead"].asBoolean }
        originalMessageContent.value = "o"; replyMessageUId.value = "m"; currentEditMessage.value = msg("m")
        // The reset clears the reply target and the edit message, but keeps
        // originalMessageContent.
        resetMessageActionState(); assertEquals(listOf(null, null, "o"), listOf(replyMessageUId, currentEditMessage, originalMessageContent).map { it.value })
    }
}
