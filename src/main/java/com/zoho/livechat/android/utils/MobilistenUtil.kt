package com.zoho.livechat.android.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.zoho.livechat.android.provider.MobilistenInitProvider

object MobilistenUtil {
    /** Shows a toast on the main looper with the app context; does nothing before the context is known. */
    private fun toast(duration: Int, text: (Context) -> CharSequence) {
        val context = MobilistenInitProvider.getAppContext() ?: return
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text(context), duration).show() }
    }

    fun showToast(message: String?) {
        if (!message.isNullOrBlank()) toast(Toast.LENGTH_SHORT) { message }
    }

    fun showToast(resId: Int) = toast(Toast.LENGTH_SHORT) { it.getString(resId) }

    fun showToast(message: String, duration: Int) = toast(duration) { message }

    /** The MIME type of a content or file Uri: the resolver's, else the one of its extension. */
    fun getMimeType(uri: Uri?): String? {
        uri ?: return null
        MobilistenInitProvider.getAppContext()?.contentResolver?.getType(uri)?.let { return it }
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()
        return extension?.takeIf { it.isNotEmpty() }?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
    }
}
