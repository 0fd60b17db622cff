/*
 * Runs one chat conversation screen. onViewCreated builds the view holder and message adapter,
 * then collects the view model's message, sync, progress and reply/edit flows to keep the list and
 * the action bar current. Typed text goes from onSendClicked through sendMessageTask to
 * sendMessageWithId. Picked files and camera images are first checked against a 51200000-byte
 * limit and the chat's state, then reach sendAttachment, which caches the file, reads image bounds
 * or media duration and hands a message to the view model. updateMessageState looks up the current
 * chat again and mirrors it into chatState for the header.
 */
package app.chat.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.R.string as s_2
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ChatInputData
import com.zoho.livechat.android.provider.MobilistenInitProvider
import json.GsonProvider
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import messageactions.MessageAction
import util.ValueUtils
import yc.MessageOperation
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
import com.zoho.livechat.android.utils.AttachmentFileUtil
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import adapter.MessageAdapter
import attachments.AttachmentKind
import extensions.isNotNull
import time.Clock
import viewholder.ChatViewHolder
/**
 * chatId and convId come from the "chid" and "conversation_id" arguments, so a fragment created
 * without them runs with both null.
 */
class ChatFragment() : Fragment() {


    /**
     * Set by handleMessages to the first message of each emitted list and then scrolled to; it
     * stays null until a list arrives.
     */
    private var pendingMessage: Message? = null

    /**
     * Replaced on every updateMessageState run. The send paths read it and either skip the send or
     * show an error when it is null.
     */
    internal var salesIQChat: SalesIQChat? = null


    /**
     * Returns whatever writeFileToCacheDirectory gives back; sendAttachment treats a null result
     * as a failed copy and stops.
     */
    private fun writeToCache(
        stream: InputStream,
        fileName: String,
        messageStartTime: Long
    ): File? {
        return AttachmentFileUtil.writeFileToCacheDirectory(
            stream, AttachmentFileUtil.getFileName(fileName, messageStartTime)
        )
    }

    private fun setPendingMessage(message: Message?) {
        pendingMessage = message
    }

    /**
     * The list is sorted with MessageServerTimeComparator before it is handed to the adapter, so
     * the adapter never sees the emitted order.
     */
    private fun showMessages(messages: List<Message>) {
        messageAdapter?.messages = messages.sortedWith(MessageServerTimeComparator())
    }

    /**
     * The full redraw is followed by updateMessageState(false), so every list refresh also looks
     * up the chat again and redraws the header.
     */
    private fun refreshMessageViews() {
        messageAdapter?.notifyDataSetChanged()
        updateMessageState(false)
    }

    /**
     * A message the adapter cannot find (position -1) is ignored. Otherwise the list jumps there,
     * or scrolls smoothly when withAnimation is true.
     */
    private fun openMessage(message: Message, withAnimation: Boolean, searchRequest: Any? = null) {
        val position = messageAdapter?.findPosition(message.id) ?: -1
        if (position == -1) return
        if (withAnimation) chatViewHolder.messageList.smoothScrollToPosition(position)
        else chatViewHolder.messageList.scrollToPosition(position)
    }

    /**
     * Runs in the view lifecycle scope, so it is cancelled when the view is destroyed. Only the
     * first load syncs the conversation, sets the attach button from the file-sharing check and
     * points the view model at chatId. Every call, the first one included, then looks up the chat
     * again, stores it in chatState and updates the header.
     */
    private fun updateMessageState(firstTimeLoad: Boolean, jumpToMessage: Any? = null) {
        viewLifecycleOwner.lifecycleScope.launch {
            if (firstTimeLoad) {
                salesIQChat = ChatLookupCoroutine(this@ChatFragment).run()
                SyncConversationCoroutine(this@ChatFragment).run()
                chatViewHolder.attachButton.isVisible = FileSharingEnabledCheck()
                chatId?.let { chatViewModel.setAndRefreshCurrentConversationData(convId, it) }
            }
            salesIQChat = ChatLookupCoroutine(this@ChatFragment).run()
            chatState.chat = salesIQChat
            UpdateChatHeaderCoroutine(this@ChatFragment).run()
        }
    }

    private fun hideActionBar() {
        chatViewHolder.actionBar.isVisible = false
    }

    /**
     * A null emission is ignored. For a list, the first element is remembered, the list is shown
     * and redrawn, and then it is scrolled to without animation, so an empty list leaves
     * pendingMessage null and does not scroll.
     */
    private fun handleMessages(messages: List<Message>?) {
        messages?.let {
            setPendingMessage(it.firstOrNull())
            showMessages(it)
            refreshMessageViews()
            pendingMessage?.let { message -> openMessage(message, false) }
        }
    }

    /**
     * Only starts updateMessageState(false) and returns at once; the lookup runs in its own
     * coroutine.
     */
    private suspend fun refreshChat() {
        updateMessageState(false)
    }

    /**
     * Hiding the action bar here ends any reply or edit banner along with the keyboard focus.
     */
    private fun clearInputFocus() {
        chatViewHolder.inputField.clearFocus()
        hideActionBar()
    }

    /**
     * The sync data is not read. The current messages flow value is shown again if it is a List,
     * and the rows are redrawn even when it is not.
     */
    private fun syncMessages(messageSyncData: MessageSyncData) {
        (chatViewModel.messagesStateFlow.value as? List<Message>)
            ?.let(::showMessages)
        refreshMessageViews()
    }

    /**
     * Each progress goes out as a partial payload of three items, [Progress, messageId, progress],
     * so the adapter can update only the progress of that row. Ids that are not in the adapter are
     * skipped.
     */
    private fun updateProgress(progressList: List<MessageProgress>) {
        progressList.forEach { progress ->
            val position = messageAdapter?.findPosition(progress.messageId) ?: -1
            if (position != -1) {
                messageAdapter?.notifyItemChanged(
                    position,
                    listOf(MessageAdapter.Payload.Progress, progress.messageId, progress.progress)
                )
            }
        }
    }

    /**
     * Builds and sends one attachment message. A given file is used as is; otherwise the stream is
     * first copied into the cache. Images up to 51200000 bytes get their dimensions, and video or
     * audio gets its duration. The send itself needs the chat's chid, visitorid and rchatid, but
     * focus is cleared and the action state is reset either way. It runs on the caller's
     * dispatcher and switches to Main only for UI work.
     */
    private suspend fun sendAttachment(
        file: File?,
        currentTime: Long?,
        attachmentStream: InputStream?,
        fileName: String,
        fileSize: Long,
        mimeType: String?,
        isVoiceNoteAttached: Boolean
    ) {

        // Whole seconds only, with minutes not rolled into hours: 125000 ms gives 125 s, which is
        // 2 min 5 s and prints "02:05"; 3725000 ms prints "62:05".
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

        // A failed cache copy returns here before any UI reset, so focus and action state stay as
        // they were.
        if (explicitFile == null && attachmentStream.isNotNull()) {
            explicitFile = writeToCache(attachmentStream, fileName, messageStartTime)
            if (explicitFile == null) return
        }

        explicitFile?.let { attachmentFile ->
            val dimensions: Message.Attachment.Dimension? =
                if (fileSize <= 51200000L) {
                    // Only image MIME types are decoded; other types, and any file over 51200000
                    // bytes, send null dimensions.
                    if (mimeType?.startsWith("image") == true) {
                        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight
                        // without allocating pixels, so the other options have no effect on this
                        // pass.
                        val options = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                            inInputShareable = false
                            inPurgeable = true
                            inPreferredConfig = Bitmap.Config.ALPHA_8
                            inDither = true
                        }

                        // The returned bitmap is null in bounds-only mode and is discarded; if the
                        // file cannot be decoded, outWidth and outHeight are left at -1.
                        BitmapFactory.decodeFile(attachmentFile.absolutePath, options)
                        AttachmentFileUtil.getDimensions(
                            options.outWidth,
                            options.outHeight
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }

            // -1 and a null text stay as the values sent when the duration is not known.
            var mediaDurationMillis = -1L
            var isDurationCorrupted = false
            var mediaDurationText: String? = null


            // Duration is read only for video or audio and only while the fragment is attached to
            // a context.
            if ((mimeType?.startsWith("video") == true || mimeType?.startsWith("audio") == true) &&
                context.isNotNull()
            ) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, Uri.fromFile(attachmentFile))
                } catch (e: Throwable) {
                    // This flag later stops a video from being typed as Video, so it falls through
                    // to File.
                    isDurationCorrupted = true
                    LiveChatUtil.log(e)
                }
                val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

                // A missing, non-numeric or -1 duration leaves the defaults in place. "125000"
                // gives 125000 ms and "02:05".
                durationStr?.toLongOrNull()?.takeIf { it != -1L }?.let { duration ->

                    mediaDurationMillis = duration
                    mediaDurationText = durationToText(duration)

                }
                // The retriever is released whether or not setDataSource succeeded.
                retriever.release()
            }

            val chat = salesIQChat

            // Without all three ids nothing is sent, and the cached file stays where it is.
            if (chat?.chid.isNotNull() && chat?.visitorid.isNotNull() &&
                chat?.rchatid.isNotNull()
            ) {
                val convId = chat?.convID
                val destinationChatId = chat?.chid!!
                val visitorId = chat.visitorid!!

                // The first match wins. "image/png" gives Image; "video/mp4" gives Video, or File
                // if its source failed to open; "audio/aac" gives Audio; anything else, a null
                // type included, gives File.
                val messageType = when {
                    mimeType?.startsWith("image") == true -> Message.MessageType.Image
                    mimeType?.startsWith("video") == true && !isDurationCorrupted -> Message.MessageType.Video
                    mimeType?.startsWith("audio") == true -> Message.MessageType.Audio
                    else -> Message.MessageType.File
                }

                // The start time, in string form, serves as the client message id.
                val messageId = messageStartTime.toString()
                // The attachment keeps the caller's fileName, while the extras below use the
                // cached file's own name; both share the cached path.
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
                // For files of 51200000 bytes or more the chat is refreshed on the main thread
                // before the send starts.
                val isLargeFile = fileSize >= 51200000L

                if (isLargeFile) {
                    withContext(Dispatchers.Main) {
                        refreshChat()
                    }
                }

                // convID goes in as the acknowledgement key and the message carries the cached
                // file itself.
                chatViewModel.sendMessage(
                    acknowledgementKey = convId,
                    chatId = destinationChatId,
                    visitorId = visitorId,
                    segment = null,
                    messageType = messageType,
                    clientMessageId = messageId,
                    attachment = attachment,
                    extras = messageExtras,
                    file = attachmentFile,
                )
            }


            // Reached both after a send and when the chat ids were missing.
            withContext(Dispatchers.Main) {
                clearInputFocus()
            }
            // Called on whichever dispatcher sendAttachment was called on.
            chatViewModel.resetMessageActionState()
        }
    }

    /**
     * Null until onViewCreated; each use goes through ?., so calls made before the view exists do
     * nothing.
     */
    private var messageAdapter: MessageAdapter? = null

    /**
     * Set in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var chatViewHolder: ChatViewHolder

    /**
     * Scoped to the host activity, so other fragments of that activity share this instance and its
     * flows.
     */
    internal val chatViewModel: ChatViewModel by activityViewModels()


    /**
     * Opens its URL through LiveChatUtil.openUrl when the span is tapped.
     */
    class LinkSpan(private val url: String) : ClickableSpan() {

        override fun onClick(textView: View) {
            LiveChatUtil.openUrl(url)
        }

        // Every link is drawn black and underlined, whatever color the default state set.
        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            textPaint.color = Color.BLACK
            textPaint.isUnderlineText = true
        }
    }

    /**
     * Glide listener for the zoomable viewer.
     */
    class ImageLoadListener(private val zoomableImageView: ZoomableImageView) :
        RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // Returning true tells Glide the failure is handled, so no error drawable is set; the
            // view is left blank instead.
            zoomableImageView.setImageDrawable(null)
            return true
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide put the loaded drawable into the target as usual.
            return false
        }

    }

    /**
     * Finishes a row's collapse animation.
     */
    class CollapseAnimatorListener(
        private val listView: ConstraintLayout,
        private val position: Int,
        private val chatFragment: ChatFragment,
        private val message: Message,
        private val viewHolder: ChatViewHolder
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {
            // After the animated height, the row goes back to WRAP_CONTENT so it can size to its
            // content again.
            listView.layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            listView.requestLayout()
            updateMessageRow(message, viewHolder)
            // Only the row at position 0 hides the action bar when its collapse ends.
            if (position == 0) chatFragment.hideActionBar()
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    }

    companion object {
        /**
         * Finds the adapter through the list, so a missing or different adapter type, or a message
         * not in the list, changes nothing.
         */
        private fun updateMessageRow(message: Message, viewHolder: ChatViewHolder) {
            val adapter = viewHolder.messageList.adapter as? MessageAdapter ?: return
            adapter.findPosition(message.id).takeIf { it != -1 }?.let(adapter::notifyItemChanged)
        }
    }



    /**
     * Handles the camera result for the image written to ChatInputData.capturedImageUri. The file
     * is loaded and copied into the cache on IO, then checked against the size limit and the
     * chat's state before it is sent with its capture time as the message time.
     */
    private suspend fun saveCapturedImage(result: ActivityResult?) {

        // A cancelled capture, a null result or an invalid capture Uri ends here without touching
        // the chat.
        if (result == null || result.resultCode != Activity.RESULT_OK || !ValueUtils.isValidUri(ChatInputData.capturedImageUri)) {
            return
        }

        // Tells observers of the capture Uri that its content has changed.
        activity?.contentResolver?.notifyChange(ChatInputData.capturedImageUri,null)

        val capturedFile =
            withContext(
                Dispatchers.IO
            ) {
                loadCapturedFile()
            }

        // The scan is started with the loaded file's path; the callback goes to onMediaScanned,
        // which does nothing.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(
                capturedFile?.absolutePath
            ),
            null
        ) { path, uri ->

            onMediaScanned(path, uri)
        }

        val mimeType: String?

        val sysTime: Long

        val fileName: String?

        val fileSizeLimit =
            51200000L

        // These are Ref holders because copyCapturedImageToCache fills them from inside the IO
        // lambda, and the code after it reads them.
        val fileSizeRef =
            Ref.LongRef()

        val cachedFileRef =
            Ref.ObjectRef<File?>()

        // A failure while reading the MIME type or copying the file (requireNotNull on a missing
        // capture included) is logged and ends the send.
        try {
            mimeType =
                MobilistenUtil
                    .getMimeType(
                    ChatInputData.capturedImageUri
                )

            sysTime =
                Clock.now()

            fileName =
                capturedFile?.name

            withContext(
                Dispatchers.IO
            ) {
                copyCapturedImageToCache(
                    cachedFileRef,
                    capturedFile,
                    fileName,
                    sysTime,
                    fileSizeRef
                )
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
            return
        }

        try {
            // Strictly below 51200000 bytes is sent; a copy of exactly 51200000 bytes goes to the
            // size-limit branch.
            if (fileSizeRef.element < fileSizeLimit) {

                // Each refusal below shows its toast, hides the progress view and re-enables the
                // camera button before returning.
                if (salesIQChat == null) {

                    showUnavailableError(
                        getString(
                            s_2.z1
                        ),
                        s_2.z1
                    )

                    hideProgress()
                    dismissLoading()
                    return
                }

                // A status of 7 stops the send with showEndedError.
                val statusEnded =
                    salesIQChat?.status == 7

                if (statusEnded) {

                    showEndedError(
                        getString(
                            s_2.z1
                        ),
                        s_2.z1
                    )

                    hideProgress()
                    dismissLoading()
                    return
                }

                // A status of 6 stops the send with showPendingError.
                val statusPending =
                    salesIQChat?.status == 6

                if (statusPending) {

                    showPendingError(
                        getString(
                            s_2.z1
                        ),
                        s_2.z1
                    )

                    hideProgress()
                    dismissLoading()
                    return
                }

                dismissLoading()

                // The cached copy is passed as the file, so sendAttachment skips its own stream
                // copy.
                sendAttachment(
                    file = cachedFileRef.element,
                    currentTime = sysTime,
                    attachmentStream = null,
                    fileName = fileName.orEmpty(),
                    fileSize = fileSizeRef.element,
                    mimeType = mimeType,
                    isVoiceNoteAttached = false
                )

            } else {

                // The oversized cached copy is deleted before the size toast is shown.
                cachedFileRef.element?.delete()

                Toast.makeText(
                    MobilistenInitProvider.getAppContext(),
                    s_2.Z2,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

        } catch (e: Exception) {

            LiveChatUtil.log(e)
        }
    }

    /**
     * Handles the picker result, started on Dispatchers.IO. A Uri whose size cannot be read counts
     * as size 0 and passes the limit. The stream is opened here on IO, and the upload or the size
     * dialog then runs on Main.
     */
    private suspend fun pickAttachment(result: ActivityResult?) {

        val uri =
            result?.data?.data

        val mimeType =
            MobilistenUtil
                .getMimeType(uri)

        val fileName =
            AttachmentFileUtil.getFileNameFromUri(uri)

        val inputStream =
            Ref.ObjectRef<InputStream?>()

        try {

            val fileSizeLimit =
                51200000

            // The size comes from getFileSize; a null Uri or a null size becomes 0.
            if (ValueUtils.orZero(uri?.let {
             getFileSize(it) }
                )
                < fileSizeLimit
            ) {

                inputStream.element =
                    openStream(uri)

                withContext(
                    Dispatchers.Main
                ) {

                    uploadStreamTask(
                        fileName,
                        mimeType,
                        inputStream.element,
                        uri
                    )
                }

            } else {

                // Files at or over the limit are not opened. The dialog cannot be cancelled, and
                // its OK button dismisses it and clears input focus.
                withContext(
                    Dispatchers.Main
                ) {

                    showSizeLimitDialog(
                        false
                    ) { dialog, _ ->

                        dialog?.dismiss()

                        onSizeLimitConfirmed()
                    }
                }
            }

        } catch (e: Throwable) {

            LiveChatUtil.log(e)
        }
    }

    /**
     * Looks up the size again for the same Uri; a null Uri or an unreadable size sends 0.
     */
    private suspend fun uploadStreamTask(
        fileName: String?,
        mimeType: String?,
        stream: InputStream?,
        uri: Uri?
    ) {
        uploadStream(
            fileName,
            mimeType,
            stream,
            ValueUtils.valueOrZero(uri?.let { getFileSize(it) }
            )
        )
    }

    /**
     * Carries out a send decided by onSendClicked, with the text, flag and error in Ref holders so
     * the department branch can swap the text. The callback, when given, hears the outcome before
     * any work starts.
     */
    private suspend fun sendMessageTask(
        callback: ((success: Boolean) -> Unit)?,
        sentRef: Ref.BooleanRef,
        withDepartments: Boolean,
        messageTextRef: Ref.ObjectRef<String?>,
        errorRef: Ref.ObjectRef<String?>
    ) {
        // The outcome is reported before the draft is cleared or anything is sent.
        callback?.invoke(sentRef.element)

        if (sentRef.element) {
            salesIQChat?.setDraft("")
            val sendFlagRef = Ref.BooleanRef().apply { element = true }
            val messageIdRef = Ref.ObjectRef<Long?>()
            // When only department suggestions are offered and the chat has a department name, the
            // typed text becomes a local row first. Typed "Hi" with department "Billing" adds a
            // row "Hi" with id t, and then sends "Billing" without its own row, followed by t.
            if (withDepartments && LiveChatUtil.hasOnlyDepartmentsSuggestions(ChatInputData.departmentNames())) {
                if (ValueUtils.isValidUri(salesIQChat?.departmentName) && !salesIQChat?.departmentName.isNullOrEmpty()
                ) {
                    // The row's id is the timestamp string from createMessage, so it parses to a
                    // Long. The second argument is true only when the adapter is empty.
                    createMessage(salesIQChat, messageTextRef.element)?.let {
                        messageIdRef.element =
                            ValueUtils.toLongOrDefault(it.id, -1L)
                        chatViewModel.addMessageAsync(
                            it, getMessageCount() == 0)
                    }
                    messageTextRef.element = salesIQChat?.departmentName
                    sendFlagRef.element = false
                }
            }
            // The conversation is synced on IO before the input is cleared and the text is sent.
            withContext(Dispatchers.IO) {
                com.zoho.livechat.android.provider.ConversationSync.syncConversation(salesIQChat)
            }
            chatViewHolder.inputField.setText("")
            // Without departments, the text goes out through sendMessage, which adds a row.
            messageTextRef.element?.let {
                if (withDepartments) sendMessageWithId(
                    it,
                    sendFlagRef.element,
                    messageIdRef.element
                )
                else sendMessage(it)
            }
        } else {
            // A failed send only shows its error text; with no error text, nothing is shown.
            errorRef.element?.let {
                MobilistenUtil.showToast(it)
            }
        }
    }

    private fun onMediaScanned(path: String?, uri: Uri?) {}

    /**
     * Objects that implement the function types, so each can be passed where a () -> Gson or () ->
     * String is expected; every call looks up a fresh value.
     */
    object GsonSupplier : () -> Gson {
        override fun invoke(): Gson {
            return GsonProvider.gson()
        }
    }

    object AnnonIdSupplier : () -> String {
        override fun invoke(): String {
            return LiveChatUtil.getAnnonID()
        }
    }

    /**
     * Both loaders return the same Message.getById lookup.
     */
    private suspend fun messageByIdLoaderA(messageId: String): Any? {
        return Message.getById(messageId)
    }

    private suspend fun messageByIdLoaderB(messageId: String): Any? {
        return Message.getById(messageId)
    }

    internal var chatId: String? = null

    internal var convId: String? = null

    /**
     * Holds the looked-up chat for the header.
     */
    internal val chatState: ChatState = ChatStateFactory()

    /**
     * Set only by showCloseDialog and cleared by the back handler, so the handler can tell whether
     * a dialog was shown.
     */
    private var closeDialog: AlertDialog? = null

    /**
     * Both launchers are created as the fragment is constructed, because results can only be
     * registered before the fragment is started. Picker results are handled on IO.
     */
    private val attachmentPicker = registerForActivityResult(StartActivityForResult()) { result ->
        lifecycleScope.launch(Dispatchers.IO) { pickAttachment(result) }
    }

    /**
     * Capture results start on the main dispatcher; saveCapturedImage moves its file work to IO.
     */
    private val imageCapture = registerForActivityResult(StartActivityForResult()) { result ->
        lifecycleScope.launch { saveCapturedImage(result) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_chat, container, false)

    /**
     * The adapter and click handlers must exist before updateMessageState and the collectors
     * below, since both reach the view holder and the adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chatId = arguments?.getString("chid")
        convId = arguments?.getString("conversation_id")
        chatViewHolder = ChatViewHolder(view)
        messageAdapter = MessageAdapter(this).also { chatViewHolder.messageList.adapter = it }
        chatViewHolder.sendButton.setOnClickListener { onSendClicked() }
        chatViewHolder.attachButton.setOnClickListener {
            attachmentPicker.launch(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"))
        }
        chatViewHolder.cameraButton.setOnClickListener { captureImage() }
        // Back closes an open image viewer first; on the chat it offers the close dialog, else leaves.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            if (!parentFragmentManager.popBackStackImmediate()) lifecycleScope.launch {
                // Cleared first so that a non-null value after run proves showCloseDialog was
                // called during it.
                closeDialog = null
                ShowCloseDialogCoroutine(this@ChatFragment).run()
                if (closeDialog == null) activity?.finish()
            }
        }
        updateMessageState(true)
        // Each flow is collected in its own child coroutine, because collect does not return while
        // its flow is active.
        viewLifecycleOwner.lifecycleScope.launch {
            launch { chatViewModel.messagesStateFlow.collect { handleMessages(it?.filterNotNull()) } }
            launch { chatViewModel.messagesSyncDataStateFlow.collect(::syncMessages) }
            launch { chatViewModel.messageDataTransferProgressStateFlow.collect(::updateProgress) }
            // The action bar hides once neither a reply nor an edit is active.
            chatViewModel.replyMessageUId.combine(chatViewModel.currentEditMessage) { reply, edit ->
                reply == null && edit == null
            }.collect { ended -> if (ended) hideActionBar() }
        }
    }

    /**
     * Runs on the fragment's own lifecycle scope, not the view's.
     */
    private fun onSendClicked() {
        val text = chatViewHolder.inputField.text.toString().trim()
        // Trimmed empty text is marked as unsent and carries the empty_message string, which
        // sendMessageTask shows as a toast.
        val sent = Ref.BooleanRef().apply { element = text.isNotEmpty() }
        val messageText = Ref.ObjectRef<String?>().apply { element = text }
        val error = Ref.ObjectRef<String?>().apply {
            element = if (text.isEmpty()) getString(s_2.empty_message) else null
        }
        // A chat not yet opened on the server offers its departments when there is a choice.
        val withDepartments = salesIQChat?.rchatid == null && ChatInputData.departmentNames().size > 1
        lifecycleScope.launch { sendMessageTask(null, sent, withDepartments, messageText, error) }
    }

    /**
     * The Uri is kept in ChatInputData so that saveCapturedImage can find the same file after the
     * camera returns.
     */
    private fun captureImage() {
        val file = File(requireContext().cacheDir, "IMG_${Clock.now()}.jpg")
        ChatInputData.capturedImageUri = Uri.fromFile(file)
        imageCapture.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, ChatInputData.capturedImageUri))
    }

    /**
     * Null when the Uri has no path or the camera wrote no file there.
     */
    private fun loadCapturedFile(): File? = ChatInputData.capturedImageUri.path?.let(::File)?.takeIf { it.exists() }

    /** Copies the captured image into the cache under a name made from its title and time. */
    private fun copyCapturedImageToCache(
        out: Ref.ObjectRef<File?>,
        file: File?,
        title: String?,
        time: Long,
        size: Ref.LongRef
    ) {
        // A null file throws here, and saveCapturedImage catches that; the source stream is closed
        // by use.
        out.element = requireNotNull(file).inputStream().use {
            AttachmentFileUtil.writeFileToCacheDirectory(it, AttachmentFileUtil.getFileName(title.orEmpty(), time))
        }
        // A null cache copy records size 0.
        size.element = out.element?.length() ?: 0L
    }

    /**
     * These helpers show only the text; resId is not used.
     */
    private fun showUnavailableError(text: String, resId: Int) = MobilistenUtil.showToast(text)

    private fun showEndedError(text: String, resId: Int) = MobilistenUtil.showToast(text)

    private fun showPendingError(text: String, resId: Int) = MobilistenUtil.showToast(text)

    private fun hideProgress() {
        chatViewHolder.progress.isVisible = false
    }

    /**
     * Only re-enables the camera button.
     */
    private fun dismissLoading() {
        chatViewHolder.cameraButton.isEnabled = true
    }

    /**
     * Reads OpenableColumns.SIZE from the content resolver. The result is null when the query
     * returns no cursor, the cursor is empty or the column is null; the cursor is closed
     * afterwards.
     */
    private fun getFileSize(uri: Uri): Long? =
        requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null }

    private fun openStream(uri: Uri?): InputStream? =
        uri?.let { requireContext().contentResolver.openInputStream(it) }

    private fun showSizeLimitDialog(cancelable: Boolean, onOk: DialogInterface.OnClickListener) {
        AlertDialog.Builder(requireContext()).setMessage(s_2.Z2).setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, onOk).show()
    }

    private fun onSizeLimitConfirmed() = clearInputFocus()

    /**
     * The progress view is visible only while sendAttachment runs on the caller's dispatcher.
     */
    private suspend fun uploadStream(fileName: String?, mimeType: String?, stream: InputStream?, size: Long) {
        chatViewHolder.progress.isVisible = true
        sendAttachment(null, null, stream, fileName.orEmpty(), size, mimeType, false)
        hideProgress()
    }

    /**
     * Returns null when the chat has no chid or the text is null. The id and the unique id are the
     * same timestamp string.
     */
    private fun createMessage(chat: SalesIQChat?, text: String?): Message? {
        val chatId = chat?.chid ?: return null
        val id = Clock.now().toString()
        return Message(
            id = id, chatId = chatId, uniqueID = id, conversationId = chat.convID,
            acknowledgementKey = chat.convID, content = text ?: return null, sender = chat.visitorid
        )
    }

    /**
     * Counts the adapter's rows, and 0 before the adapter exists.
     */
    private fun getMessageCount(): Int = messageAdapter?.itemCount ?: 0

    /**
     * Sends [text]; a chat not yet opened on the server is opened with it. With [addMessageRow] false the
     * text is sent without a row of its own, and the local message [messageId] is sent after it.
     */
    private suspend fun sendMessageWithId(text: String, addMessageRow: Boolean, messageId: Long?) {
        val chat = salesIQChat ?: return
        val message = createMessage(chat, text) ?: return
        if (chat.rchatid == null) {
            if (addMessageRow) chatViewModel.addMessageAsync(message)
            // join makes the follow-up send below wait until this send has finished.
            SendMessageAction(this, message).sendMessage().join()
        } else {
            chatViewModel.sendMessage(
                chat.convID, message.chatId, chat.visitorid.orEmpty(), text,
                clientMessageId = message.uniqueID
            )
        }
        // Sends the earlier local row, with no text and the row's id as its client message id.
        messageId?.let { chatViewModel.sendMessage(chat.convID, message.chatId, chat.visitorid.orEmpty(), null, clientMessageId = it.toString()) }
    }

    private suspend fun sendMessage(text: String) = sendMessageWithId(text, true, null)

    /**
     * Only Reply and Edit change state; other actions return before the action bar is shown.
     */
    internal fun startMessageAction(data: MessageOperation.Data) {
        val message = data.message ?: return
        when (data.action) {
            MessageAction.Reply -> chatViewModel.replyMessageUId.value = message.uniqueID
            MessageAction.Edit -> {
                chatViewModel.currentEditMessage.value = message
                setEditTextValue(chatViewHolder.inputField, message.content.orEmpty())
            }
            else -> return
        }
        // A message with no text shows its attachment's file name in the bar.
        chatViewHolder.actionBarText.text = message.content ?: message.attachment?.fileName
        chatViewHolder.actionBar.isVisible = true
    }

    internal fun retryMessage(message: Message) = chatViewModel.retrySendingMessage(message)

    /**
     * The cursor goes after the last character: "hello" puts it at 5.
     */
    internal fun setEditTextValue(editText: EditText, value: String) {
        editText.setText(value)
        editText.setSelection(value.length)
    }

    internal fun handleSendFailure(errorMessage: String, code: Int) = MobilistenUtil.showToast(errorMessage)

    /**
     * Keeps the shown dialog in closeDialog, which the back handler checks.
     */
    internal fun showCloseDialog(
        title: String,
        message: String,
        onOk: DialogInterface.OnClickListener,
        onDismiss: DialogInterface.OnDismissListener
    ) {
        closeDialog = AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, onOk).setOnDismissListener(onDismiss).show()
    }

    /** Opens an image message in the image viewer, on the back stack. */
    internal fun openImage(message: Message) {
        // A missing server time is passed as 0.
        val viewer = ImageViewerFragment().apply {
            arguments = bundleOf(
                "chat_id" to message.chatId, "message_id" to message.id,
                "display_name" to message.displayName, "file_name" to message.attachment?.fileName,
                "time" to (message.serverTime ?: 0L)
            )
        }
        // The viewer is added on top rather than replacing the chat, and the back stack entry lets
        // the back handler pop it first.
        parentFragmentManager.beginTransaction().add(R.id.fragment_container, viewer)
            .addToBackStack(null).commit()
    }

    /** Makes the links in a message's text open through [LinkSpan]. */
    internal fun linkify(textView: TextView, text: String?) {
        val spannable = SpannableString(text.orEmpty())
        val matcher = Patterns.WEB_URL.matcher(spannable)
        while (matcher.find()) {
            spannable.setSpan(LinkSpan(matcher.group().let { if (Regex("^[a-zA-Z]+://").containsMatchIn(it)) it else "http://$it" }), matcher.start(), matcher.end(), 0)
        }
        textView.text = spannable
        // Without LinkMovementMethod the spans would not receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** What the chat's header shows. */
    class ChatState {
        var chat: SalesIQChat? = null

        /**
         * Shows the chat's department name, or nothing when there is no chat or no name.
         */
        fun updateHeader(header: TextView) {
            header.text = chat?.departmentName.orEmpty()
        }
    }
}
