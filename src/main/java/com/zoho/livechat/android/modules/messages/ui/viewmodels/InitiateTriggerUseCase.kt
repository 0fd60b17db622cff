/*
 * Forwards a trigger request to UTSRepository.initiateTrigger and returns its result unchanged.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.uts.data.UTSRepository

class InitiateTriggerUseCase(private val repository: UTSRepository) {
    suspend fun execute(triggerId: String?, chid: String, preview: Boolean) =
        repository.initiateTrigger(triggerId, chid, preview)
}
