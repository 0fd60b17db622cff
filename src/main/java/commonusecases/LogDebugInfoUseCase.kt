/*
 * Forwards debug info to CommonRepository.logDebugInfo and returns its result unchanged.
 */
package commonusecases

import commonrepository.CommonRepository
import debuginfo.DebugInfoData

class LogDebugInfoUseCase(private val repository: CommonRepository) {
    suspend fun execute(debugInfoData: DebugInfoData) = repository.logDebugInfo(debugInfoData)
}
