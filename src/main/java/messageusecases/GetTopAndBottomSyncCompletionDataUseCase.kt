/*
 * Returns the repository's top and bottom sync completion data for one chat, unchanged.
 */
package messageusecases

import messagerepository.MessagesRepository

class GetTopAndBottomSyncCompletionDataUseCase(private val repository: MessagesRepository) {
    suspend fun execute(chatId: String) = repository.getTopAndBottomSyncCompletionData(chatId)
}
