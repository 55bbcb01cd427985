package com.solroro.code.data.agent.session

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Keeps the session list as a JSON array file in app-private storage and the active session id in
 * private SharedPreferences.
 */
class ChatSessionRepositoryImpl(
    private val context: Context
) : ChatSessionRepository {

    private val prefs: SharedPreferences = context.getSharedPreferences("klix_chat_sessions_prefs", Context.MODE_PRIVATE)

    // Each save or delete reads the whole file and writes it back: one at a time, in the order they
    // were called (the lock is taken before the switch to IO), so none is lost or applied late.
    private val fileLock = Mutex()

    private fun getSessionsFile(): File {
        return File(context.filesDir, "agent_sessions.json")
    }

    override suspend fun getSessions(): List<ChatSession> = readSessions() ?: emptyList()

    /**
     * Null when the file exists but cannot be read or parsed, so a save never rewrites sessions it
     * could not read.
     */
    private suspend fun readSessions(): List<ChatSession>? = withContext(Dispatchers.IO) {
        val file = getSessionsFile()
        if (!file.exists()) return@withContext emptyList()
        try {
            val content = file.readText(Charsets.UTF_8)
            val jsonArray = JSONArray(content)
            val sessions = mutableListOf<ChatSession>()
            for (i in 0 until jsonArray.length()) {
                // Array entries that are not JSON objects are skipped.
                jsonArray.optJSONObject(i)?.let { jsonObject ->
                    sessions.add(ChatSession.fromJson(jsonObject))
                }
            }
            // Callers always get sessions newest first by updatedAt, whatever order the file
            // holds.
            sessions.sortedByDescending { it.updatedAt }
        } catch (e: Exception) {
            // getSessions reports such a file as having no sessions.
            null
        }
    }

    override suspend fun saveSessions(sessions: List<ChatSession>): Unit = withContext(Dispatchers.IO) {
        try {
            val jsonArray = JSONArray()
            sessions.forEach { session ->
                jsonArray.put(session.toJson())
            }
            // Write to a temporary file first, then move it over the sessions file
            val tempFile = File(context.filesDir, "agent_sessions.json.tmp")
            tempFile.writeText(jsonArray.toString(), Charsets.UTF_8)
            if (tempFile.exists()) {
                tempFile.renameTo(getSessionsFile())
            }
        } catch (e: Exception) {
            // Failures are only logged, so callers are not told that nothing was saved.
            e.printStackTrace()
        }
    }

    override suspend fun saveSession(session: ChatSession): Unit = fileLock.withLock { withContext(Dispatchers.IO) {
        val currentSessions = readSessions()?.toMutableList() ?: return@withContext
        val index = currentSessions.indexOfFirst { it.id == session.id }
        if (index >= 0) {
            currentSessions[index] = session
        } else {
            // A new id goes first, matching the newest-first order of getSessions.
            currentSessions.add(0, session)
        }
        saveSessions(currentSessions)
    } }

    override suspend fun deleteSession(sessionId: String): Unit = fileLock.withLock { withContext(Dispatchers.IO) {
        val currentSessions = readSessions()?.filterNot { it.id == sessionId } ?: return@withContext
        saveSessions(currentSessions)
        if (getActiveSessionId() == sessionId) {
            // Falls back to the newest remaining session, or clears the active id when none
            // remain.
            setActiveSessionId(currentSessions.firstOrNull()?.id)
        }
    } }

    override suspend fun getActiveSessionId(): String? = withContext(Dispatchers.IO) {
        prefs.getString("active_session_id", null)
    }

    override suspend fun setActiveSessionId(sessionId: String?): Unit = withContext(Dispatchers.IO) {
        prefs.edit {
            if (sessionId == null) {
                remove("active_session_id")
            } else {
                putString("active_session_id", sessionId)
            }
        }
    }
}
