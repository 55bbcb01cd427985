/*
 * Defines suspend operations to load, save and delete chat sessions and to get or set the active
 * session id, which may be null.
 */
package com.solroro.code.data.agent.session

interface ChatSessionRepository {
    suspend fun getSessions(): List<ChatSession>
    suspend fun saveSession(session: ChatSession)
    suspend fun saveSessions(sessions: List<ChatSession>)
    suspend fun deleteSession(sessionId: String)
    suspend fun getActiveSessionId(): String?
    suspend fun setActiveSessionId(sessionId: String?)
}
