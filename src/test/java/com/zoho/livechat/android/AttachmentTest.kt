/*
 * Robolectric tests that send attachments from the chat screen and check what the test server
 * receives. openChat registers the fake provider under authority t and sends hi so the chat has a
 * remote id. pick and capture answer the attach and camera requests, and sent polls the server for
 * a message with that file name. Refusals show up as toasts, a dialog or an unchanged message
 * count.
 */
package com.zoho.livechat.android

import android.app.Activity.*
import android.content.*
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns.SIZE
import android.view.View
import android.widget.TextView
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatInputData
import java.awt.image.BufferedImage
import java.io.*
import javax.imageio.ImageIO
import json.GsonProvider
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

class AttachmentTest : ChatTestBase() {
    /** Names and sizes cache files; a query parameter `s` overrides the size. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun getType(u: Uri): String? = null
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            val name = u.lastPathSegment!!
            addRow(p!!.map { if (it == SIZE) u.getQueryParameter("s") ?: File(context!!.cacheDir, name).length() else name })
        }
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Media named "d<ms>.x" lasts that long; "bad" media cannot be read. */
    @Implements(MediaMetadataRetriever::class)
    class Retriever : ShadowMediaMetadataRetriever() {
        var n = ""
        /**
         * Keeps the last path segment; require throws for names containing bad, so reading those
         * fails.
         */
        @Implementation override fun setDataSource(c: Context, u: Uri) { n = u.lastPathSegment!!; require("bad" !in n) }
        /**
         * For any key, returns the digits between d and the next dot, e.g. 125000 for d125000.mp3;
         * other names give null.
         */
        @Implementation override fun extractMetadata(k: Int) = Regex("d(\\d+)\\.").find(n)?.groupValues?.get(1)
    }

    // Type 1 is BufferedImage.TYPE_INT_RGB; assertImage compares these bytes with the upload, so
    // it relies on one size encoding alike each time.
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, 1), "png", it) }.toByteArray()

    private fun openChat(): Pair<ChatActivity, String> {
        Robolectric.setupContentProvider(Files::class.java, "t")
        val chat = startConversation()
        val a = launch(chat)
        a.send("hi")
        await { a.chatFragment.salesIQChat?.rchatid != null }
        return a to chat.chid!!
    }

    // Answers the picker that the attach tap started with RESULT_OK and the URI; the bytes default
    // to the name, so the size stays small unless the query overrides it.
    private fun ChatActivity.pick(name: String, query: String = "", bytes: ByteArray = name.toByteArray()) {
        val file = File(cacheDir, name).apply { writeBytes(bytes) }
        val uri = Uri.parse("content://t/$name$query")
        shadowOf(contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        findViewById<View>(R.id.attach_button).performClick()
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(uri))
    }

    /** Takes a 4x5 PNG photo, sparsely padded to [length] bytes; gives its file's name. */
    private fun ChatActivity.capture(result: Int = RESULT_OK, length: Long = 0): String {
        findViewById<View>(R.id.camera_button).performClick()
        val request = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals("android.media.action.IMAGE_CAPTURE", request.action)
        val file = File(ChatInputData.capturedImageUri.path!!)
        RandomAccessFile(file, "rw").use { it.write(png(4, 5)); if (length > 0) it.setLength(length) }
        shadowOf(this).receiveResult(request, result, null)
        return file.name
    }

    private fun sent(chid: String, name: String): Message {
        var m: Message? = null
        // Parses stored messages with the app's Gson and keeps the first whose attachment has that
        // name.
        await { m = server.messages(chid).map { GsonProvider.gson().fromJson(it, Message::class.java) }.find { it.attachment?.fileName == name }; m != null }
        return m!!
    }

    private fun assertImage(m: Message, w: Int, h: Int) {
        // The values are joined so one assertion shows type, dimensions and extras type together;
        // the bytes stored at the attachment URL must equal a fresh PNG.
        assertEquals("Image Dimension(width=$w, height=$h) Attachment", "${m.messageType} ${m.attachment?.dimensions} ${m.extras?.type}")
        assertArrayEquals(png(w, h), server.files[m.attachment?.url])
    }

    @Test
    fun sendsAPickedFile() {
        val (a, chid) = openChat()
        a.pick("p.png", bytes = png(3, 2))
        assertImage(sent(chid, "p.png"), 3, 2)
        await { "p.png" in a.rows() }
    }

    @Test
    fun sendsACameraPhoto() {
        val (a, chid) = openChat()
        val name = a.capture()
        assertImage(sent(chid, name), 4, 5)
    }

    @Test
    fun aPickedFileAtTheLimitAsksInstead() {
        val (a, chid) = openChat()
        val bar = a.findViewById<View>(R.id.action_bar_layout).apply { visibility = View.VISIBLE }
        // Only the reported size, 51200000, is large; the file itself holds just its name.
        a.pick("big.txt", "?s=51200000")
        await { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Z2", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // button1 is the positive button; afterwards the server must hold only the opening hi.
        dialog.findViewById<View>(android.R.id.button1).performClick()
        await { !dialog.isShowing && !bar.isShown }
        assertEquals(1, server.messages(chid).size)
    }

    @Test
    @Config(shadows = [Retriever::class])
    fun typeFollowsMimeAndDurationIsInMinutes() {
        val (a, chid) = openChat()
        // Cases read name, type, duration text, duration: 125000 ms is 2 min 5 s, shown as 02:05;
        // 3723000 ms is 62 min 3 s, shown as 62:03, not split into hours. Unreadable media keep
        // the type of their extension but get null and -1, as a plain file does.
        for (case in listOf("d125000.mp3 Audio 02:05 125000", "d3723000.mp4 Video 62:03 3723000",
            "bad.mp4 File null -1", "bad.mp3 Audio null -1", "n.txt File null -1")) {
            val name = case.substringBefore(" ")
            a.pick(name)
            val m = sent(chid, name)
            assertEquals(case, "$name ${m.messageType} ${m.extras?.durationText} ${m.extras?.duration}")
        }
    }

    @Test
    fun aCameraPhotoNeedsAChatAndToBeUnderTheLimit() {
        val (a, chid) = openChat()
        a.capture(RESULT_CANCELED)
        // Statuses 7 and 6 must each refuse the photo with toast z1.
        for (status in listOf(7, 6)) {
            a.chatFragment.salesIQChat!!.status = status
            a.capture()
            await { ShadowToast.getTextOfLatestToast() == "z1" }
            ShadowToast.reset()
        }
        a.chatFragment.salesIQChat!!.status = 2
        // Status 2 passes, so a 51200000-byte photo is refused for its size: toast Z2, no copy
        // ending in its name under cache/attachments, and nothing sent.
        val big = a.capture(length = 51200000)
        await { ShadowToast.getTextOfLatestToast() == "Z2" }
        assertTrue(File(a.cacheDir, "attachments").list()!!.none { it.endsWith(big) })
        assertEquals(1, server.messages(chid).size)
        launch(SalesIQChat(chid = "none")).capture()
        await { ShadowToast.getTextOfLatestToast() == "z1" }
    }
}
