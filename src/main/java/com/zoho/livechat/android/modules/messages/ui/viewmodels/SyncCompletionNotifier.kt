/*
 * Calls an optional completion callback with false; nothing happens when it is null.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

internal class SyncCompletionNotifier(
    private val onComplete: ((Boolean) -> Unit)?
) {

    suspend operator fun invoke() {
        onComplete?.invoke(false)
    }
}
