/*
 * Starting a conversation and sending its first text must put that text on the server, show it as
 * the only row and clear the input field.
 */
package com.zoho.livechat.android

import org.junit.Assert.assertEquals
import org.junit.Test

class ChatStartTest : ChatTestBase() {
    @Test
    fun sendsTheFirstTextOfANewConversation() {
        val chat = startConversation()
        val activity = launch(chat)
        activity.send("Hello there")
        await { server.messages(chat.chid!!).any { it["content"].asString == "Hello there" } }
        await { activity.rows() == listOf("Hello there") }
        assertEquals("", activity.findViewById<android.widget.TextView>(R.id.msg_edit_text).text.toString())
    }
}
