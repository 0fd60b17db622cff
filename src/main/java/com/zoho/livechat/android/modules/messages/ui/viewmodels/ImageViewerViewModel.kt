/*
 * Holds the image messages of one chat as a StateFlow of ImageItem for the image viewer.
 * loadImages cancels any earlier collection and collects the repository's message flow for the
 * chat in viewModelScope. The list then follows changes until the next load or until the view
 * model is cleared. Each emission replaces the whole list: only image messages, sorted by server
 * time with a missing time counted as 0, each mapped to an ImageItem.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import messagerepository.MessagesRepository

/** One image of a chat, as the image viewer pages through them. */
data class ImageItem(
    val imageid: String,
    val file: File?,
    val fileName: String?,
    val time: Long,
    val displayName: CharSequence?
)

class ImageViewerViewModel : ViewModel() {
    private val imagesMutableStateFlow = MutableStateFlow<List<ImageItem>>(emptyList())
    val images: StateFlow<List<ImageItem>> = imagesMutableStateFlow.asStateFlow()
    private var loadJob: Job? = null

    /** Follows the chat's image messages, oldest first, replacing any earlier load. */
    fun loadImages(chatId: String) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            MessagesRepository.getInstance().messages(chatId).collect { messages ->
                imagesMutableStateFlow.value = messages
                    .filter { it.messageType == Message.MessageType.Image }
                    .sortedBy { it.serverTime ?: 0 }
                    .map { it.toImageItem() }
            }
        }
    }

    /**
     * An empty or missing attachment path gives a null file; a missing server time gives time 0.
     */
    private fun Message.toImageItem() = ImageItem(
        imageid = id,
        file = attachment?.path?.takeIf { it.isNotEmpty() }?.let(::File),
        fileName = attachment?.fileName,
        time = serverTime ?: 0,
        displayName = displayName
    )
}
