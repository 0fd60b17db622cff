package com.zoho.livechat.android.models

/** What the app's start-chat callback receives for a conversation. */
data class VisitorChat(
    val chatId: String?,
    val conversationId: String?,
    val status: Int,
    val departmentName: String?
)
