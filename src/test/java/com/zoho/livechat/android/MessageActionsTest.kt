/*
 * Tests ChatFragment's message actions through a launched ChatActivity. open starts a
 * conversation, sends each text through the input field and waits for the server to hold it.
 * choose long-presses a row, clicks the named item in the resulting AlertDialog and returns the
 * listed names. op drives MessageOperationHandler directly. held reads the server copy, msg the
 * view model's copy, and bar tells whether the action bar is shown. The main looper is idled after
 * clicks so their effects run before the checks.
 */
package com.zoho.livechat.android

import android.animation.ValueAnimator
import android.content.ClipboardManager
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.*
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AlertDialog.*
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import app.chat.fragment.*
import app.chat.fragment.ChatFragment.*
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Status.Failure
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import messageactions.MessageAction
import messageactions.MessageAction.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment.getApplication as app
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import yc.MessageOperation

class MessageActionsTest : ChatTestBase() {
    /**
     * Set by open; every getter below reads through it, so open must run first.
     */
    private lateinit var a: ChatActivity
    private val f get() = a.chatFragment
    private val chid get() = f.chatId!!
    private val vm get() = f.chatViewModel
    private val bar get() = a.findViewById<View>(R.id.action_bar_layout).isShown
    /**
     * The cast throws if the newest dialog is not an AlertDialog.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    private val clip get() = app().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text

    private fun open(vararg ts: String) {
        a = launch(startConversation())
        ts.forEach { a.send(it); await { held(it) != null } }
    }

    /**
     * Finds messages by content, so texts within a test must differ.
     */
    private fun held(t: String) = server.messages(chid).find { it["content"].asString == t }
    private fun msg(t: String) = vm.messagesStateFlow.value!!.first { it?.content == t }!!
    private fun op(action: MessageAction, m: Message?) = MessageOperationHandler(f)(MessageOperation.Data(action, m))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int, v: View = a.window.decorView) = "${v.findViewById<TextView>(id).text}"
    private fun say(id: Int) = text(id, dialog.window!!.decorView)
    /**
     * Waits until the row is bound, then picks the child showing that text.
     */
    private fun row(t: String): View {
        await { t in a.rows() }
        return a.findViewById<ViewGroup>(R.id.message_list).children.first { text(R.id.message_text, it) == t }
    }
    private fun replyTo(t: String) = row(t).findViewById<View>(R.id.reply_button).performClick()
    private fun press(which: Int) = dialog.getButton(which).performClick().also { idle() }

    private fun choose(t: String, action: MessageAction): List<String> {
        row(t).performLongClick()
        val list = dialog.listView
        val items = (0 until list.count).map { "${list.getItemAtPosition(it)}" }
        // The item is found by the action's name among the listed strings.
        list.performItemClick(null, items.indexOf(action.name), 0)
        idle()
        return items
    }

    /**
     * Edit is switched off only while opening, and finally restores it even if open fails, since
     * the server's settings are shared.
     */
    @Test
    fun copy() {
        val actions = server.settings.getAsJsonObject("messageActions")
        actions.addProperty("Edit", false)
        try { open("copy") } finally { actions.addProperty("Edit", true) }
        assertEquals("[Copy, Reply, Delete, Retry]", "${choose("copy", Copy)}")
        assertEquals("copy", clip)
        op(Copy, Message("x", chid, "x", comment = "note"))
        // A message with no comment leaves the clipboard as it was, so "note" remains.
        op(Copy, Message("y", chid, "y"))
        assertEquals("note", clip)
    }

    @Test
    fun reply() {
        open("first")
        // A null message must not show the action bar.
        ReplyMessageHandler(f)(null)
        assertFalse(bar)
        replyTo("first")
        assertEquals("first", text(R.id.action_bar_text))
        a.send("second")
        // The server copy names first's uniqueID as the replied message, and the bar closes.
        await { held("second")?.get("repliedMessageId")?.asString == msg("first").uniqueID && !bar }
    }

    @Test
    fun edit() {
        open("typo")
        choose("typo", Edit)
        // Edit shows the bar and puts the old text into the input field.
        assertTrue(bar && text(R.id.msg_edit_text) == "typo")
        val uid = msg("typo").uniqueID
        a.send("fixed")
        // The edit keeps the same uniqueID and replaces the row.
        await { held("fixed")?.get("uniqueID")?.asString == uid && a.rows() == listOf("fixed") && !bar }
        choose("fixed", Edit)
        vm.resetMessageActionState()
        await { !bar }
    }

    @Test
    fun delete() {
        open("bye")
        // Replying first lets the end check that the deletion also closes the bar.
        replyTo("bye")
        choose("bye", Delete)
        // Title, message and both button texts are compared as one string.
        assertEquals("U2R2T2S2", say(androidx.appcompat.R.id.alertTitle) + say(android.R.id.message) +
            dialog.getButton(BUTTON_POSITIVE).text + dialog.getButton(BUTTON_NEGATIVE).text)
        press(BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        await { held("bye") == null && a.rows().isEmpty() && !bar }
    }

    @Test
    fun deleteBranches() {
        open("kept", "fail")
        // On a fresh fragment with no chat, Delete shows no dialog.
        MessageOperationHandler(ChatFragment())(MessageOperation.Data(Delete, msg("kept")))
        assertNull(ShadowDialog.getLatestDialog())
        choose("kept", Delete)
        // The negative button closes the dialog without deleting.
        press(BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        // A failed message is still deleted from the server and the list.
        vm.updateMessageStatus(chid, msg("fail").id, Failure)
        await { text(R.id.message_status, row("fail")) == "Failure" }
        choose("fail", Delete)
        press(BUTTON_POSITIVE)
        await { held("fail") == null && a.rows() == listOf("kept") }
        // A message added only locally gets its own confirmation message.
        vm.addMessageBlocking(Message("l", chid, "", content = "local"))
        choose("local", Delete)
        assertEquals("Q2", say(android.R.id.message))
        press(BUTTON_POSITIVE)
        await { a.rows() == listOf("kept") }
    }

    @Test
    fun retry() {
        open("hi")
        // Added with status Failure so that Retry is offered.
        vm.addMessageBlocking(Message("r", chid, "r", msg("hi").conversationId, content = "again", status = Failure))
        choose("again", Retry)
        await { held("again") != null && text(R.id.message_status, row("again")) == "Sent" }
    }

    @Test
    fun transferErrors() {
        open()
        // Each error code must yield its own toast text, shown with duration 0 (LENGTH_SHORT).
        for ((code, text) in listOf(1002 to "W2", 1003 to "V2", 7 to "b3")) {
            TransferCallback(f).onError("W2", code, "V2")
            await { ShadowToast.getTextOfLatestToast() == text }
            assertEquals(0, ShadowToast.getLatestToast().duration)
        }
    }

    @Test
    fun linkAndListeners() {
        val url = "www.example.com/a"
        open(url)
        val row = row(url) as ConstraintLayout
        val view = row.findViewById<TextView>(R.id.message_text)
        val span = (view.text as Spanned).getSpans(0, 9, LinkSpan::class.java).single()
        span.onClick(view)
        assertEquals("http://$url", shadowOf(app()).nextStartedActivity.dataString)
        TextPaint().also(span::updateDrawState).run { assertTrue(color == Color.BLACK && isUnderlineText) }

        val image = ZoomableImageView(a).apply { setImageDrawable(ColorDrawable()) }
        val target = DrawableImageViewTarget(image)
        ImageLoadListener(image).run {
            // A ready resource returns false, which leaves the image to Glide; a failed load
            // returns true and clears the drawable.
            assertFalse(onResourceReady(ColorDrawable(), 1, target, DataSource.LOCAL, true))
            assertTrue(onLoadFailed(null, null, target, true) && image.drawable == null)
        }

        choose(url, Reply)
        // For both values, cancel keeps the height at 5 and end sets it to WRAP_CONTENT (-2). The
        // bar stays shown only when the value is 1.
        for (p in listOf(1, 0)) {
            row.layoutParams.height = 5
            CollapseAnimatorListener(row, p, f, msg(url), f.chatViewHolder).run {
                onAnimationCancel(ValueAnimator())
                assertEquals(5, row.layoutParams.height)
                onAnimationEnd(ValueAnimator())
            }
            assertEquals(-2, row.layoutParams.height)
            assertEquals(p == 1, bar)
        }
    }
}
