/*
 * Turns a message operation into fragment work according to its action, so callers can pass this
 * object wherever a (MessageOperation.Data) -> Unit is expected. Copy, reply, edit and retry act
 * at once. Delete first asks for confirmation in a dialog, and only the confirming listener
 * reaches confirmDelete. confirmDelete then picks a view model delete call from the message's
 * conversation id and status.
 */
package app.chat.fragment

import android.content.DialogInterface
import com.zoho.livechat.android.R.attr as k_2
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.R.string as s_2
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import messageactions.MessageAction
import wb.DialogUtil
import yc.MessageOperation
import Yc.ChatChecks

/**
 * Routes each message operation by its action; actions not listed are only logged.
 */
class MessageOperationHandler(
    private val fragment: ChatFragment
) : (MessageOperation.Data) -> Unit {

    override fun invoke(messageOperationData: MessageOperation.Data) {
        handleAction(messageOperationData)
    }

    private fun handleAction(messageOperationData: MessageOperation.Data) {
        when (messageOperationData.action) {
            MessageAction.Copy -> {
                // Content wins over comment: content "hi" copies "hi", null content with comment
                // "ok" copies "ok", and when both are null nothing is copied.
                val text = messageOperationData.message?.content
                    ?: messageOperationData.message?.comment
                if (text != null) {
                    LiveChatUtil.copyText(text)
                }
            }

            MessageAction.Reply,
            MessageAction.Edit -> fragment.startMessageAction(messageOperationData)

            MessageAction.Delete -> {
                // Skipped when the fragment is not attached, since requireActivity below would
                // throw.
                if (fragment.activity != null) {
                    // The message text depends on ChatChecks.hasUniqueId for the message's
                    // uniqueID; the first listener runs confirmDelete and the second only
                    // dismisses.
                    DialogUtil.createDialog(
                        fragment.requireActivity(),
                        fragment.getString(s_2.U2),
                        fragment.getString(
                            if (ChatChecks.hasUniqueId(messageOperationData.message?.uniqueID))
                                s_2.R2
                            else
                                s_2.Q2
                        ),
                        fragment.getString(s_2.T2),
                        { di, _ -> confirmDelete(messageOperationData, fragment, di) },
                        ResourceUtil.getColorAttribute(fragment.requireActivity(), k_2.v1),
                        fragment.getString(s_2.S2),
                        { di, _ -> dismissDialog(di) },
                        null,
                        null,
                        null,
                        false,
                        true
                    )
                }
            }

            // A null message makes retry a no-op.
            MessageAction.Retry -> messageOperationData.message?.let {
                fragment.retryMessage(it)
            }

            else -> {
                LiveChatUtil.log("Unhandled message action: ${messageOperationData.action}")
            }
        }
    }

    private fun dismissDialog(di: DialogInterface) {
        di.dismiss()
    }

    private fun confirmDelete(
        messageOperationData: MessageOperation.Data,
        fragment: ChatFragment,
        di: DialogInterface
    ) {
        // Dismissed first so the dialog closes even when there is no message to delete.
        di.dismiss()

        val operationMsg = messageOperationData.message ?: return

        when {
            // For messages with a conversation id, failed ones are deleted through deleteMessage
            // with the extra true argument, and others through deleteMessageFromRemote by
            // conversation id and uniqueID.
            operationMsg.conversationId != null -> {
                if (operationMsg.status == Message.Status.Failure) {
                    fragment.chatViewModel.deleteMessage(
                        operationMsg.chatId,
                        operationMsg.id,
                        true
                    )
                } else {
                    fragment.chatViewModel.deleteMessageFromRemote(
                        operationMsg.conversationId,
                        operationMsg.uniqueID
                    )
                }
            }

            // Reached when conversationId is null; the message is non-null here because the null
            // case already returned.
            messageOperationData.message != null -> {
                fragment.chatViewModel.deleteMessage(
                    operationMsg.chatId,
                    operationMsg.id
                )
            }
        }
    }
}
