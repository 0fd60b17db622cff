/*
 * Passes true to an optional callback, then updates the view model's sync state from the given
 * data.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import extensions.orFalse

import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData

internal class SyncDataUpdater(
    private val onComplete: ((Boolean) -> Unit)?,
    private val data: MessageSyncData?,
    private val model: ChatViewModel
) {

    suspend operator fun invoke() {
        onComplete?.invoke(true)
        // A null data leaves the state flow unchanged after the callback has run.
        if(data != null) {
            model.messagesSyncDataMutableStateFlow.value =
                model.messagesSyncDataMutableStateFlow.value
                    .copy(data.hasMoreDataAvailableAtBottom.orFalse(), data.isAllMessagesReceivedFromTop.orFalse())
        }
    }
}
