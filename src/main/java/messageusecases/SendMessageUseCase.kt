/*
 * Sends one message by passing all thirteen arguments, in the same order, to the repository's send
 * call; nothing is validated here.
 */
package messageusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import messagerepository.MessagesRepository

class SendMessageUseCase(private val repository: MessagesRepository) {
    /**
     * Arguments keep their positions in the repository call, so a change to either parameter list
     * must change both; several neighbours share a type, so a swap would still compile.
     */
    suspend fun execute(
        acknowledgementKey: String?,
        chatId: String,
        senderId: String,
        uniqueId: String,
        repliedMessageId: String?,
        segment: String?,
        type: Message.MessageType,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        rmd: Message.RespondedMessage?,
        file: List<File>?,
        isEditMode: Boolean,
        isReplyMode: Boolean
    ) = repository.sendMessage(
        acknowledgementKey, chatId, senderId, uniqueId, repliedMessageId, segment, type,
        attachment, extras, rmd, file, isEditMode, isReplyMode
    )
}
