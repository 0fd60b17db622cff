package app.chat.fragment

import timing.Clock

import util.ValueUtils

import android.media.MediaScannerConnection
import android.net.Uri
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.zoho.livechat.android.s_2
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.N_2
import com.zoho.livechat.android.utils.w_2

import f.a_2

import json.GsonProvider

import com.google.gson.Gson

import java.io.File
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

class ChatFragment : Fragment() {

    private suspend fun saveCapturedImage(result: a_2?) {

        // -1 is Activity.RESULT_OK, so a cancelled capture, a null result or an invalid capture
        // Uri ends here without touching the chat.
        if (result == null || result.b() != -1 || !ValueUtils.isValidUri(N_2.n)) {
            return
        }

        activity?.contentResolver?.notifyChange(N_2.n,null)

        val fileObjectRef =
            withContext(
                Dispatchers.IO
            ) {
                localFileLoader()
            }

        MediaScannerConnection.scanFile(
            context,
            arrayOf(
                fileObjectRef?.absolutePath
            ),
            null
        ) { path, uri ->

            onMediaScanned(path, uri)
        }

        val mimeTypeResultA: String?

        val sysTime: Long

        val fileTitleResult: String?

        val fileSizeLimit51200000 =
            51200000.toLong()

        // These are Ref holders because imageFileDimensionLoader fills them from inside the IO
        // lambda, and the code after it reads them.
        val fileSizeRef =
            Ref.LongRef()

        val accumulatedIntoFileObjectRef =
            Ref.ObjectRef<File?>()

        // Any failure while reading the type, name or size is logged and stops the send, so no
        // partial attachment goes out.
        try {
            mimeTypeResultA =
                MobilistenUtil
                    .b_2.a.b(
                    N_2.n
                )

            sysTime =
                Clock.now()

            fileTitleResult =
                fileObjectRef?.name

            withContext(
                Dispatchers.IO
            ) {
                imageFileDimensionLoader(
                    accumulatedIntoFileObjectRef,
                    fileObjectRef,
                    fileTitleResult,
                    sysTime,
                    fileSizeRef
                )
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
            return
        }

        try {
            // The comparison is strict, so a file exactly at the limit goes to the else branch and
            // is deleted.
            if (fileSizeRef.element < fileSizeLimit51200000.toLong()) {

                // Each rejection hides progress and dismisses loading. The success path only
                // dismisses loading, and sendAttachment takes over from there.
                if (currentChat() == null) {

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

                // Status 7 and status 6 are checked separately so each gets its own error.
                val statusEnded =
                    currentChat()?.status == 7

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

                val statusPending =
                    currentChat()?.status == 6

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

                sendAttachment(
                    file = accumulatedIntoFileObjectRef.element,
                    mimeType = mimeTypeResultA,
                    fileSize = fileSizeRef.element,
                    fileName = fileTitleResult,
                    time = sysTime
                )

            } else {

                // The rejected copy is deleted so an oversized capture is not kept on disk.
                accumulatedIntoFileObjectRef.element?.delete()

                Toast.makeText(
                    ZohoLiveChat.applicationManager?.context,
                    s_2.Z2,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

        } catch (e: Exception) {

            LiveChatUtil.log(e)
        }
    }

    private suspend fun pickAttachment(result: a_2?) {

        val uri =
            result?.a()?.data

        val mimeTypeResult =
            MobilistenUtil
                .b_2.a.b(uri)

        val fileName =
            w_2.getFileNameFromUri(uri)

        val inputStream =
            Ref.ObjectRef<InputStream?>()

        try {

            val fileSizeLimit =
                51200000

            if (ValueUtils.orZero(uri?.let {
             getFileSize(it) }
                )
                < fileSizeLimit
            ) {

                inputStream.element =
                    openStream(uri)

                // The stream is opened on the caller's dispatcher, but the upload is started on
                // Main.
                withContext(
                    Dispatchers.Main
                ) {

                    uploadStreamTask(
                        fileName,
                        mimeTypeResult,
                        inputStream.element,
                        uri
                    )
                }

            } else {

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

    private suspend fun sendMessageTask(
        callback: ((success: Boolean) -> Unit)?,
        sentRef: Ref.BooleanRef,
        withDepartments: Boolean,
        messageTextRef: Ref.ObjectRef<String?>,
        errorRef: Ref.ObjectRef<String?>
    ) {
        // The callback runs first and gets the sent flag whether or not the send went through.
        callback?.invoke(sentRef.element)

        if (sentRef.element) {
            currentChat()?.setDraft("")
            val sendFlagRef = Ref.BooleanRef().apply { element = true }
            val messageIdRef = Ref.ObjectRef<Long?>()
            // In the department path the typed text is stored as a local message, with id -1 when
            // its id cannot be parsed. The text to send then becomes the department name, and the
            // send flag is set to false.
            if (withDepartments && LiveChatUtil.hasOnlyDepartmentsSuggestions(N_2.p())) {
                if (ValueUtils.isValidUri(currentChat()?.departmentName) && !currentChat()?.departmentName.isNullOrEmpty()
                ) {
                    createMessage(currentChat(), messageTextRef.element)?.let {
                        messageIdRef.element =
                            ValueUtils.toLongOrDefault(it.id, -1L)
                        chatViewModel.addMessageAsync(
                            it, getMessageCount() == 0)
                    }
                    messageTextRef.element = currentChat()?.departmentName
                    sendFlagRef.element = false
                }
            }
            // The conversation is synced off the main thread before the input field is cleared.
            withContext(Dispatchers.IO) {
                com.zoho.livechat.android.provider.a_2.syncConversation(currentChat())
            }
            chatViewHolder.inputField.setText("")
            messageTextRef.element?.let {
                if (withDepartments) sendMessageWithId(
                    it,
                    sendFlagRef.element,
                    messageIdRef.element
                )
                else sendMessage(it)
            }
        } else {
            // On failure only the error text, if any, is shown; the draft and the input field are
            // left as they are.
            errorRef.element?.let {
                MobilistenUtil.s(it)
            }
        }
    }

    private fun onMediaScanned(path: String?, uri: Uri?) {}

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

    private suspend fun messageByIdLoaderA(messageId: String): Any? {
        return Message.b_2.c.a(messageId)
    }

    private suspend fun messageByIdLoaderB(messageId: String): Any? {
        return Message.b_2.c.a(messageId)
    }
}
