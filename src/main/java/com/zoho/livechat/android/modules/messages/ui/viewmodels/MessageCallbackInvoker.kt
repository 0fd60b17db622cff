package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * Executes a message callback in coroutine context
 *
 * Wraps the callback invocation in a suspend operation.
 */
internal class MessageCallbackInvoker(
    private val callback: ((Message) -> Unit),
    private val message: Message
) {

    /**
     * Invokes the callback with the message
     * Executes the callback function with the provided message data.
     */
    suspend operator fun invoke() {
        // Runs in the caller's coroutine, so anything the callback throws propagates to that
        // caller.
        callback.invoke(message)
    }
}
