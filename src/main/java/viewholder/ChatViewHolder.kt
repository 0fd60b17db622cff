/*
 * Looks up the chat screen's views once from a root view and exposes them as fields; the fields
 * are declared non-null, so a missing id throws when the holder is built.
 */
package viewholder

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R

/** The views of the chat screen. */
class ChatViewHolder(view: View) {
    val header: TextView = view.findViewById(R.id.chat_header)
    /**
     * Reversed layout puts adapter position 0 at the bottom, so the newest message is in view when
     * the list opens.
     */
    val messageList: RecyclerView = view.findViewById<RecyclerView>(R.id.message_list).apply {
        // Messages come newest first, so the newest is drawn at the bottom.
        layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, true)
    }
    val actionBar: View = view.findViewById(R.id.action_bar_layout)
    val actionBarText: TextView = view.findViewById(R.id.action_bar_text)
    val inputField: EditText = view.findViewById(R.id.msg_edit_text)
    val sendButton: Button = view.findViewById(R.id.send_button)
    val attachButton: Button = view.findViewById(R.id.attach_button)
    val cameraButton: Button = view.findViewById(R.id.camera_button)
    val progress: ProgressBar = view.findViewById(R.id.progress)
}
