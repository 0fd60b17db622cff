/*
 * Pairs a message id with a progress value for that message.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

data class MessageProgress(val messageId: String, val progress: Int)
