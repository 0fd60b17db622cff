package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress

/**
 * Handles emission of message data transfer progress updates
 *
 * Updates the messageDataTransferProgressMutableStateFlow of the view model.
 */
internal class MessageProgressUpdater(
    private val model: ChatViewModel
) {
    /**
     * Sets the progress list as the state flow's value
     */
    suspend operator fun invoke(progress: List<MessageProgress>) {
        // StateFlow drops a value equal to the current one, so an identical list notifies no
        // collectors.
        model.messageDataTransferProgressMutableStateFlow.value = progress
    }
}
