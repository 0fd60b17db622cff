package files

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

object FileUtil {

    /** Opens the system chooser to send [file] (a file of the cache, offered through the FileProvider) to another app. */
    fun shareFile(context: Context, extension: String, mimeType: String?, file: File?) {
        if (file == null) return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType ?: mimeTypeOf(extension) ?: "image/*"
            // getUriForFile throws IllegalArgumentException unless the file lies under a path that
            // the provider with this authority exposes.
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.zoho.livechat.android.fileprovider", file))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application, start the
        // chooser.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Copies [file] into the device's pictures as [fileName]. */
    @Suppress("DEPRECATION")
    fun saveFile(context: Context, mimeType: String?, fileName: String, file: File?) {
        if (file == null) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            file.copyTo(File(directory.apply { mkdirs() }, fileName), overwrite = true)
            return
        }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType ?: mimeTypeOf(fileName) ?: "image/*")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = context.contentResolver
        // A null insert ends the save without writing anything.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun mimeTypeOf(name: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.').lowercase())
}
