package session

import java.util.UUID

object SessionStore {
    private val sessionId = UUID.randomUUID().toString()

    /** One id per process. */
    fun getSessionId(): String = sessionId
}
