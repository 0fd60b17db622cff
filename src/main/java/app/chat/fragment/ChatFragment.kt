package app.chat.fragment

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.w_2
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import adapter.MessageAdapter
import attachments.AttachmentKind
import extensions.isNotNull
import time.Clock
import viewholder.ChatViewHolder

class ChatFragment() : Fragment() {


    private var pendingMessage: Message? = null

    private var salesIQChat: SalesIQChat? = null


    private fun writeToCache(
        stream: InputStream,
        fileName: String,
        messageStartTime: Long
    ): File? {
        val file = w_2.writeFileToCacheDirectory(
            stream, w_2.getFileName(fileName, messageStartTime)
        )
        return file
    }

    private fun setPendingMessage(message: Message?) {
        pendingMessage = message
    }

    private fun showMessages(messages: List<Message>) {

    }

    private fun refreshMessageViews() {}

    private fun openMessage(message: Message, withAnimation: Boolean, searchRequest: Any? = null) {}

    private fun updateMessageState(firstTimeLoad: Boolean, jumpToMessage: Any? = null) {}

    private fun hideActionBar() {
    }

    private fun handleMessages(messages: List<Message>?) {
        messages?.let {
            // The first message becomes pending and is opened without animation once the views are
            // refreshed. An empty list clears the pending message.
            setPendingMessage(it.firstOrNull())
            showMessages(it)
            refreshMessageViews()
            pendingMessage?.let { message -> openMessage(message, false) }
        }
    }

    private suspend fun refreshChat() {
        updateMessageState(false)
    }

    private fun clearInputFocus() {
        chatViewHolder.inputView().clearFocus()
        hideActionBar()
    }

    private fun syncMessages(messageSyncData: MessageSyncData) {
        (chatViewModel.messagesStateFlow.value as? List<Message>)
            ?.let(::showMessages)
        refreshMessageViews()
    }

    private fun updateProgress(progressList: List<MessageProgress>) {
        progressList.forEach { progress ->
            val position = messageAdapter?.findPosition(progress.messageId) ?: -1
            // Progress for messages not in the adapter is dropped. The payload list asks for a
            // partial rebind of the row, not a full rebind.
            if (position != -1) {
                messageAdapter?.notifyItemChanged(
                    position,
                    listOf(MessageAdapter.Payload.Progress, progress.messageId, progress.progress)
                )
            }
        }
    }

    private suspend fun sendAttachment(
        file: File?,
        currentTime: Long?,
        attachmentStream: InputStream?,
        fileName: String,
        fileSize: Long,
        mimeType: String?,
        isVoiceNoteAttached: Boolean
    ) {

        // Minutes are not wrapped into hours and leftover milliseconds are dropped. For example,
        // 125000 ms gives "02:05" and 3723000 ms gives "62:03".
        fun durationToText(durationMillis: Long): String {
            val totalSeconds = durationMillis / 1000
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            val minText = if (minutes < 10) "0$minutes" else "$minutes"
            val secText = if (seconds < 10) "0$seconds" else "$seconds"
            return "$minText:$secText"
        }

        val messageStartTime = currentTime ?: Clock.now()
        var explicitFile: File? = file

        // When no file is given but a stream is, the stream is copied to the cache first. A failed
        // copy ends the send here, so input focus is not cleared and the action state is not
        // reset.
        if (explicitFile == null && attachmentStream.isNotNull()) {
            explicitFile = writeToCache(attachmentStream, fileName, messageStartTime)
            if (explicitFile == null) return
        }

        // With neither a file nor a stream, nothing below runs: no send, no focus clearing and no
        // reset.
        explicitFile?.let { attachmentFile ->
            val dimensions: Message.Attachment.Dimension? =
                if (fileSize <= 51200000L) {
                    if (mimeType?.startsWith("image") == true) {
                        val options = BitmapFactory.Options().apply {
                            // A bounds-only decode allocates no pixels. It fills only outWidth and
                            // outHeight, which stay -1 if the file cannot be decoded.
                            inJustDecodeBounds = true
                            inInputShareable = false
                            inPurgeable = true
                            inPreferredConfig = Bitmap.Config.ALPHA_8
                            inDither = true
                        }

                        // The return value is ignored because a bounds-only decode returns null.
                        // The result is read from options instead.
                        BitmapFactory.decodeFile(attachmentFile.absolutePath, options)
                        w_2.getDimensions(
                            options.outWidth,
                            options.outHeight
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }

            // A value of -1 with null text means the duration is unknown. Both stay that way when
            // the metadata is missing, cannot be parsed or is itself -1.
            var mediaDurationMillis = -1L
            var isDurationCorrupted = false
            var mediaDurationText: String? = null


            if ((mimeType?.startsWith("video") == true || mimeType?.startsWith("audio") == true) &&
                context.isNotNull()
            ) {
                val retriever = MediaMetadataRetriever()
                try {
                    // A failure here is logged rather than thrown. The flag it sets later
                    // downgrades a video to a plain file message, while audio keeps its type.
                    retriever.setDataSource(context, Uri.fromFile(attachmentFile))
                } catch (e: Throwable) {
                    isDurationCorrupted = true
                    LiveChatUtil.log(e)
                }
                val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

                durationStr?.toLongOrNull()?.takeIf { it != -1L }?.let { duration ->

                    mediaDurationMillis = duration
                    mediaDurationText = durationToText(duration)

                }
            }

            val chat = salesIQChat

            // The message is sent only when chid, visitorid and rchatid are all present. Otherwise
            // the send is skipped, but focus clearing and the reset below still run.
            if (chat?.chid.isNotNull() && chat?.visitorid.isNotNull() &&
                chat?.rchatid.isNotNull()
            ) {
                val convId = chat?.convID
                val destinationChatId = chat?.chid!!
                val visitorId = chat.visitorid!!

                // The order matters: an image always wins, and a video counts as one only if its
                // source could be read.
                val messageType = when {
                    mimeType?.startsWith("image") == true -> Message.g_2.Image
                    mimeType?.startsWith("video") == true && !isDurationCorrupted -> Message.g_2.Video
                    mimeType?.startsWith("audio") == true -> Message.g_2.Audio
                    else -> Message.g_2.File
                }

                // The start time, in string form, serves as the sentAt value. The messageId
                // argument itself stays null.
                val messageId = messageStartTime.toString()
                val attachment = Message.Attachment(
                    contentType = mimeType,
                    dimensions = dimensions,
                    fileName = fileName,
                    path = attachmentFile.absolutePath,
                    size = fileSize,
                    type = mimeType,
                )
                val messageExtras = Message.Extras(
                    fileName = attachmentFile.name,
                    fileSize = fileSize,
                    path = attachmentFile.absolutePath,
                    duration = mediaDurationMillis,
                    durationText = mediaDurationText,
                    type = if (isVoiceNoteAttached) AttachmentKind.VoiceNote else AttachmentKind.Attachment,
                )
                // Files of 51200000 bytes or more are handed off as long-running work. The chat is
                // refreshed on the main thread before the send starts.
                val useWorkerManager = fileSize >= 51200000L

                if (useWorkerManager) {
                    withContext(Dispatchers.Main) {
                        refreshChat()
                    }
                }

                chatViewModel.sendMessage(
                    convId = convId,
                    chatId = destinationChatId,
                    visitorId = visitorId,
                    messageId = null,
                    messageState = messageType,
                    sentAt = messageId,
                    attachment = attachment,
                    messageExtras = messageExtras,
                    file = attachmentFile,
                    manageLongRunOnWorker = useWorkerManager,
                )
            }


            // Focus is cleared on the main thread, whether or not the send above ran.
            withContext(Dispatchers.Main) {
                clearInputFocus()
            }
            chatViewModel.resetMessageActionState()
        }
    }

    private var messageAdapter: MessageAdapter? = null

    private lateinit var chatViewHolder: ChatViewHolder

    internal val chatViewModel: ChatViewModel
        get() = TODO()


    class LinkSpan(private val url: String) : ClickableSpan() {

        override fun onClick(textView: View) {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            // This is applied after super so the black, underlined style replaces the default link
            // colour.
            textPaint.color = Color.BLACK
            textPaint.isUnderlineText = true
        }
    }

    class ImageLoadListener(private val zoomableImageView: ZoomableImageView) :
        RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            zoomableImageView.setImageDrawable(null)
            // Returning true stops Glide from applying its own error handling. The view is simply
            // left empty.
            return true
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide place the loaded drawable into the target itself.
            return false
        }

    }

    class CollapseAnimatorListener(
        private val listView: ConstraintLayout,
        private val position: Int,
        private val chatFragment: ChatFragment,
        private val message: Message,
        private val viewHolder: ChatViewHolder
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {
            // Height goes back to WRAP_CONTENT only when the animation ends. A cancelled animation
            // keeps whatever height it reached.
            listView.layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            listView.requestLayout()
            updateMessageRow(message, viewHolder)
            if (position == 0) chatFragment.hideActionBar()
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    }

    companion object {
        private fun updateMessageRow(message: Message, viewHolder: ChatViewHolder) {

        }
    }


}
