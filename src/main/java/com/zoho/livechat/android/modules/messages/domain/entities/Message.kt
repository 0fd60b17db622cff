/*
 * Models a chat message as an immutable data class, with nested types for its kind, delivery
 * status, attachment, extras and metadata. Changes are made with copy, as OpenChatTask does when
 * it marks a message Failure. rmd holds another Message, so one message can carry another. getById
 * reads a stored message through the MessagesRepository singleton.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

import attachments.AttachmentKind
import messagerepository.MessagesRepository

data class Message(
    val id: String,
    val chatId: String,
    val uniqueID: String,
    val conversationId: String? = null,
    val acknowledgementKey: String? = null,
    val content: String? = null,
    val comment: String? = null,
    val messageType: MessageType = MessageType.Text,
    val status: Status = Status.Sending,
    val serverTime: Long? = null,
    val sender: String? = null,
    val displayName: String? = null,
    val isChainedMessage: Boolean = false,
    val isTyping: Boolean = false,
    val isRead: Boolean = false,
    val repliedMessageId: String? = null,
    val attachment: Attachment? = null,
    val extras: Extras? = null,
    val meta: Meta? = null,
    val rmd: Message? = null
) {
    enum class MessageType { Text, Question, Image, Video, Audio, File, Feedback }

    /**
     * OpenChatTask sets Failure on the stored message when opening the chat fails.
     */
    enum class Status { Sending, Sent, Read, Failure }

    enum class Position { Top, Bottom }

    /**
     * path is a local file path. MessageAdapter and ImageViewerViewModel load images from it, and
     * the viewer treats an empty path as no file.
     */
    data class Attachment(
        val contentType: String?,
        val dimensions: Dimension?,
        val fileName: String,
        val path: String,
        val size: Long,
        val type: String?,
        val url: String? = null
    ) {
        data class Dimension(val width: Int, val height: Int)
    }

    /**
     * Unless set, duration is -1 and fileSize is 0.
     */
    data class Extras(
        val fileName: String? = null,
        val fileSize: Long = 0,
        val path: String? = null,
        val duration: Long = -1,
        val durationText: String? = null,
        val type: AttachmentKind? = null,
        val chainedMessageIds: List<String>? = null
    )

    data class RespondedMessage(val id: String, val uniqueID: String, val content: String?)

    data class Meta(val typingDelay: Long?)

    companion object {
        /** Looks a stored message up by its id. */
        suspend fun getById(messageId: String): Message? = MessagesRepository.getInstance().getMessageById(messageId)
    }
}
