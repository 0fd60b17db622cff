/*
 * Binds the chat fragment's messages to list rows and sends a row's taps back to the fragment.
 * Callers replace messages from outside. findPosition maps a message id to its row, so a caller
 * can notify a single item. A full bind sets the text, status, image and click handlers; a bind
 * with a progress payload only shows the upload percentage. A long press opens a dialog of the
 * actions that the view model enables, and the chosen action goes to MessageOperationHandler.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.chat.fragment.ChatFragment
import app.chat.fragment.MessageOperationHandler
import app.chat.fragment.ReplyMessageHandler
import com.bumptech.glide.Glide
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import messageactions.MessageAction
import yc.MessageOperation

/** The rows of the chat's message list. */
class MessageAdapter(private val fragment: ChatFragment) : RecyclerView.Adapter<MessageAdapter.Row>() {

    enum class Payload { Progress }

    var messages: List<Message> = emptyList()

    /**
     * Returns -1 when no message has that id.
     */
    fun findPosition(messageId: String): Int = messages.indexOfFirst { it.id == messageId }

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val message = messages[position]
        // When content is null, the attachment's file name is shown instead.
        fragment.linkify(holder.text, message.content ?: message.attachment?.fileName)
        holder.status.text = message.status.name
        // Rows are recycled, so each full bind hides progress; only the payload bind shows it.
        holder.progress.isVisible = false
        holder.image.isVisible = message.messageType == Message.MessageType.Image
        if (holder.image.isVisible) {
            // Glide loads the local attachment file; a missing path passes null to load.
            Glide.with(holder.image).load(message.attachment?.path?.let(::File)).into(holder.image)
            holder.image.setOnClickListener { fragment.openImage(message) }
        }
        holder.reply.setOnClickListener { ReplyMessageHandler(fragment)(message) }
        holder.itemView.setOnLongClickListener { showOperations(it, message); true }
    }

    override fun onBindViewHolder(holder: Row, position: Int, payloads: MutableList<Any>) {
        // Expects a list whose first item is Payload.Progress and whose third item is the
        // percentage; for example [Progress, x, 40] shows "40%". If payloads were merged, the last
        // matching one wins. With no matching payload, the full bind runs.
        val progress = payloads.filterIsInstance<List<*>>().lastOrNull { it.firstOrNull() == Payload.Progress }
            ?: return onBindViewHolder(holder, position)
        holder.progress.isVisible = true
        holder.progress.text = "${progress[2]}%"
    }

    /** Offers the actions that are enabled for messages and hands the choice on. */
    private fun showOperations(view: View, message: Message) {
        // The dialog's which index points into actions, so the items and this list must keep the
        // same order.
        val actions = MessageAction.values().filter { fragment.chatViewModel.isActionEnabled(it) }
        AlertDialog.Builder(view.context)
            .setItems(actions.map { it.name }.toTypedArray()) { _, which ->
                MessageOperationHandler(fragment)(MessageOperation.Data(actions[which], message))
            }.show()
    }

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.message_text)
        val image: ImageView = view.findViewById(R.id.message_image)
        val status: TextView = view.findViewById(R.id.message_status)
        val progress: TextView = view.findViewById(R.id.message_progress)
        val reply: View = view.findViewById(R.id.reply_button)
    }
}
