package com.zoho.livechat.android.utils

import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File

object ChatFileUtil {
    /** The log file of a chat: filesDir/logs/<chatId>.txt (its directory is made). */
    fun getFileFromDisk(chatId: String): File {
        val directory = File(MobilistenInitProvider.getAppContext()!!.filesDir, "logs").apply { mkdirs() }
        return File(directory, "$chatId.txt")
    }
}
