/*
 * Works on attachment files with the app context from MobilistenInitProvider. The file and Uri
 * helpers return null, without throwing, when that context is unknown or the step fails.
 */
package com.zoho.livechat.android.utils

import android.net.Uri
import android.provider.OpenableColumns
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File
import java.io.IOException
import java.io.InputStream

/** Attachment file helpers. */
object AttachmentFileUtil {
    /** Copies [stream] to cacheDir/attachments/[fileName]; null when that fails. */
    fun writeFileToCacheDirectory(stream: InputStream, fileName: String): File? {
        val context = MobilistenInitProvider.getAppContext() ?: return null
        return try {
            val directory = File(context.cacheDir, "attachments").apply { mkdirs() }
            // An existing file with the same name is overwritten. use closes the stream whether or
            // not the copy succeeds.
            File(directory, fileName).also { file ->
                stream.use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * For example, time 1000 and "a.png" give "1000_a.png".
     */
    fun getFileName(fileName: String, time: Long): String = "${time}_$fileName"

    /**
     * Zero or a negative value in either gives null, for example (0, 480).
     */
    fun getDimensions(width: Int, height: Int): Message.Attachment.Dimension? =
        if (width > 0 && height > 0) Message.Attachment.Dimension(width, height) else null

    /** The display name the content provider gives [uri], else its last path segment. */
    fun getFileNameFromUri(uri: Uri?): String? {
        uri ?: return null
        // runCatching turns a failing query, such as a SecurityException, into null, and the path
        // segment is used instead.
        val displayName = runCatching {
            MobilistenInitProvider.getAppContext()?.contentResolver
                ?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
                }
        }.getOrNull()
        return displayName ?: uri.lastPathSegment
    }
}
