package com.zoho.livechat.android.models

/** A conversation as the SDK keeps it locally; the server sends the same fields. */
class SalesIQChat(
    var convID: String? = null,
    var chid: String? = null,
    var visitorid: String? = null,
    var rchatid: String? = null,
    var status: Int = 0,
    var departmentName: String? = null,
    var showQueue: Boolean = false,
    var unreadCount: Int = 0,
    draft: String? = null,
    var flowMessages: Map<String, String>? = null
) {
    var draft = draft
        private set

    fun setDraft(draft: String) {
        this.draft = draft
    }

    fun canShowQueue(): Boolean = showQueue
}
