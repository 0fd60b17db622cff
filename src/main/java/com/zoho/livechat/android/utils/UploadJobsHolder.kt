/*
 * One process-wide map of upload jobs; as a ConcurrentHashMap it takes concurrent updates.
 */
package com.zoho.livechat.android.utils

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

/** Running uploads, keyed "<chatId>_<messageId>". */
object UploadJobsHolder {
    val uploadJobs: MutableMap<String, Job> = ConcurrentHashMap()
}
