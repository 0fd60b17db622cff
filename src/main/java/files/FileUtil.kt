package files

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

object FileUtil {

    /** Opens the system chooser to send [file] (a file of the cache, offered through the FileProvider) to another app. */
    fun shareFile(context: Context, extension: String, mimeType: String?, file: File?) {
        if (file == null) return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType ?: mimeTypeOf(extension) ?: "image/*"
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.zoho.livechat.android.fileprovider", file))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /** Copies [file] into the device's pictures as [fileName]; true when it was saved. */
    fun saveFile(context: Context, mimeType: String?, fileName: String, file: File?): Boolean {
        if (file == null) return false
        val name = fileName.ifBlank { file.name }
        val type = mimeType ?: mimeTypeOf(name) ?: "image/*"
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveToMediaStore(context, type, name, file)
            else saveToPicturesDirectory(context, type, name, file)
        } catch (e: IOException) {
            false
        }
    }

    private fun saveToMediaStore(context: Context, mimeType: String, fileName: String, file: File): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        try {
            val output = resolver.openOutputStream(uri) ?: throw IOException("No output stream for $uri")
            output.use { out -> file.inputStream().use { it.copyTo(out) } }
        } catch (e: IOException) {
            resolver.delete(uri, null, null)
            throw e
        }
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return true
    }

    @Suppress("DEPRECATION")
    private fun saveToPicturesDirectory(context: Context, mimeType: String, fileName: String, file: File): Boolean {
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        if (!directory.isDirectory && !directory.mkdirs()) return false
        var target = File(directory, fileName)
        var copy = 1
        while (target.exists()) {
            target = File(directory, "${fileName.substringBeforeLast('.')}($copy)" +
                (if (fileName.contains('.')) "." + fileName.substringAfterLast('.') else ""))
            copy++
        }
        file.copyTo(target)
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mimeType), null)
        return true
    }

    private fun mimeTypeOf(name: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.').lowercase())
}
