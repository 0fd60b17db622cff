/*
 * Tests the full-screen image viewer opened from a chat. open seeds a new chat with image messages
 * backed by small cache files, launches ChatActivity, taps one image row and waits until the
 * viewer's menu and pager are ready. It returns the ActivityController so tests can pause and
 * resume. Extension getters read the viewer fragment, its toolbar and pager, the chat toolbar's
 * visibility and status bar insets. toggle sends the viewer's bar-visibility broadcast
 * synchronously.
 */
package com.zoho.livechat.android

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build.VERSION
import android.os.StrictMode
import android.provider.MediaStore.Images.Media
import android.view.View
import android.view.View.*
import android.view.ViewGroup
import android.view.WindowInsets.Type.statusBars
import android.view.WindowManager.LayoutParams.*
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.fragment.ImageViewerFragment
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import common.DisplayUtil
import extensions.TimeFormatter.formatTime
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import messagerepository.MessagesRepository
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setStaticField

class ImageViewerTest : ChatTestBase() {
    /** Opens a new chat holding images p<i>.png taken at [times]; taps image [tap]. */
    private fun open(vararg times: Long?, tap: Int = 0) = run {
        val chat = startConversation()
        val id = chat.chid!!
        runBlocking {
            MessagesRepository.getInstance().addMessages(times.mapIndexed { i, t ->
                val m = "$id$i"
                // Image i has uniqueID chid+i; its file in cacheDir holds "img"+i, which share and
                // save later read back.
                val file = File(RuntimeEnvironment.getApplication().cacheDir, m).apply { writeText("img$i") }.path
                Message(m, id, m, messageType = Message.MessageType.Image, serverTime = t,
                    displayName = "Agent $i", attachment = Message.Attachment(null, null, "p$i.png", file, 4, null))
            }, false)
        }
        val c = Robolectric.buildActivity(ChatActivity::class.java,
            Intent().putExtra("chid", id).putExtra("conversation_id", chat.convID)).setup()
        val a = c.get()
        // Waits until every image has a laid-out row.
        await { a.rows().size == times.size }
        // Rows are ordered newest first, not in the order of times, so the tapped row is found by
        // its file name.
        a.findViewById<ViewGroup>(R.id.message_list).getChildAt(a.rows().indexOf("p$tap.png"))
            .findViewById<View>(R.id.message_image).performClick()
        // Waits for a two-item menu and for a pager page per image.
        await { a.bar?.menu?.size() == 2 && a.pager.adapter?.count == times.size }
        c
    }

    /**
     * Null once the top fragment is no longer the viewer.
     */
    private val ChatActivity.viewer get() = supportFragmentManager.fragments.last() as? ImageViewerFragment
    private val ChatActivity.bar get() = findViewById<Toolbar?>(R.id.toolbar)
    private val ChatActivity.pager get() = findViewById<ImagePager>(R.id.image_pager)
    private val ChatActivity.chatBar get() = findViewById<View>(R.id.chat_toolbar).visibility
    private val ChatActivity.barsShown get() = window.decorView.rootWindowInsets.isVisible(statusBars())
    private fun ChatActivity.toggle() = LocalBroadcastManager.getInstance(this)
        .sendBroadcastSync(Intent(ImageViewerFragment.ACTION_TOOLBAR_VISIBILITY_CHANGE))

    @Test
    fun viewsTheChatsImages() {
        val now = System.currentTimeMillis()
        // p0, p1 and p2 get times now-1, now and now-2, so the pager order by time is p2, p0, p1.
        // Tapping p0 opens page 1, and page 0 shows Agent 2.
        val a = open(now - 1, now, now - 2).get()
        val bar = a.bar!!
        // The viewer's toolbar sits below the status bar, and the chat toolbar is hidden.
        assertEquals(listOf(1, GONE, DisplayUtil.getStatusBarHeight(), "Agent 0", "Today, " + formatTime(now - 1)),
            listOf(a.pager.currentItem, a.chatBar, bar.top, bar.title, bar.subtitle))
        a.pager.currentItem = 0
        assertEquals("Agent 2" to "Today, " + formatTime(now - 2), bar.title to bar.subtitle)
    }

    @Test
    fun sharesAndSaves() {
        // Times 1 and 2; page 0 below is p0, at time 1.
        val c = open(1L, 2L, tap = 1)
        val a = c.get()
        a.pager.currentItem = 0
        StrictMode.enableDeathOnFileUriExposure() // as for targetSdk 24+
        assertFalse(a.bar!!.menu.performIdentifierAction(R.id.action_share, 0))
        StrictMode.disableDeathOnFileUriExposure()
        // The share goes through a chooser whose EXTRA_INTENT carries the send intent.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream must be a content uri that reads back the image's bytes, "img0".
        assertEquals("image/png img0", send.type + " " + a.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
        // Pausing the activity keeps the chat toolbar hidden.
        c.pause()
        assertEquals(GONE, a.chatBar)
        val out = ByteArrayOutputStream()
        val r = shadowOf(a.contentResolver)
        // Captures the bytes written to the uri that the save's first insert yields.
        r.registerOutputStream(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/1"), out)
        c.resume()
        assertFalse(a.bar!!.menu.performIdentifierAction(R.id.action_save, 0))
        // The saved row is named after the attachment and receives its bytes.
        assertEquals("p0.png img0", r.insertStatements[0].contentValues.getAsString(Media.DISPLAY_NAME) + " $out")
        // Below Q with the permission granted, no dialog pauses the viewer: back shows the chat bar.
        shadowOf(a.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        setStaticField(VERSION::class.java, "SDK_INT", 28)
        a.bar!!.menu.performIdentifierAction(R.id.action_save, 0)
        // SDK_INT is put back, so later steps see the usual level.
        setStaticField(VERSION::class.java, "SDK_INT", 35)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(VISIBLE, a.chatBar)
    }

    @Test
    fun togglesBarsOnATap() {
        val a = open(1L).get()
        val bar = a.bar!!
        // Tapping the page hides the toolbar (INVISIBLE) and the status bars.
        a.pager.getChildAt(0).performClick()
        await { bar.visibility == INVISIBLE && !a.barsShown }
        // Red is set first, so the check below shows that the toggle resets the bar colors.
        a.window.statusBarColor = Color.RED
        a.toggle()
        await { bar.visibility == VISIBLE && a.barsShown }
        assertEquals(Color.BLACK to Color.TRANSPARENT, a.window.statusBarColor to a.window.navigationBarColor)
    }

    @Test
    fun leavesByNavigationIcon() {
        val a = open(1L).get()
        val w = a.window
        var called = false
        a.viewer!!.setOnDestroyViewCallback { called = true }
        // The viewer draws into the display cutout.
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, w.attributes.layoutInDisplayCutoutMode)
        a.toggle()
        // The toolbar's navigation icon is its ImageButton child.
        a.bar!!.run { (0 until childCount).map(::getChildAt) }.first { it is ImageButton }.performClick()
        // Leaving removes the viewer, runs the destroy-view callback and restores bars and insets
        // fitting.
        assertTrue(a.viewer == null && called && a.barsShown && w.decorFitsSystemWindows())
        // Chat toolbar, colors and cutout mode return to the chat screen's values.
        assertEquals(listOf(VISIBLE, a.getColor(R.color.chat_primary_dark), Color.BLACK, LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT),
            listOf(a.chatBar, w.statusBarColor, w.navigationBarColor, w.attributes.layoutInDisplayCutoutMode))
    }

    @Test
    fun labelsTheDay() {
        // p0 has no serverTime; its subtitle is dated as time 0, with the year.
        val a = open(null, 5L).get()
        assertEquals(SimpleDateFormat("MMM dd, yy").format(0) + ", " + formatTime(0), a.bar!!.subtitle)
        val f = SimpleDateFormat("yyyyMMdd")
        val today = f.parse(f.format(Date()))!!.time
        // today is midnight of the current day, and y is midnight of the day before.
        val y = f.parse(f.format(today - 1))!!
        val date = SimpleDateFormat(if (SimpleDateFormat("yy").run { format(y) == format(Date()) }) "MMM dd" else "MMM dd, yy").format(y)
        // Just after midnight is Today; midnight itself and later yesterday are Yesterday;
        // yesterday's midnight gets a date, without the year when it falls in the current year.
        assertEquals(listOf("Today", "Yesterday", "Yesterday", date),
            listOf(today + 1, today, y.time + 1, y.time).map(a.viewer!!::getRelativeDateLabel))
    }
}
