/*
 * Paging flags: more messages below, and whether the top is fully received.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

data class MessageSyncData(
    val hasMoreDataAvailableAtBottom: Boolean,
    val isAllMessagesReceivedFromTop: Boolean = false
)
