package com.zoho.livechat.android.utils

import android.net.Uri
import com.google.gson.JsonParser
import com.zoho.livechat.android.api.ChatApi

object ChatInputData {
    /** The Uri the camera writes the captured image to. */
    var capturedImageUri: Uri = Uri.EMPTY

    /** The department names from the `departments` setting; empty when it is absent. */
    fun departmentNames(): List<String> {
        val departments = ChatApi.preferences().getString("departments", null) ?: return emptyList()
        return JsonParser.parseString(departments).asJsonArray.mapNotNull { it.asJsonObject.get("name")?.asString }
    }
}
