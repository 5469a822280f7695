/*
 * Reads and writes the editor's settings in a user preferences node: whether chat history is kept
 * (on by default), the saved chat sessions text and the index of the selected session.
 * setAiChatSessions clears the old chunks before writing. getAiChatSessions and
 * clearAiChatSessions find the chunks through the stored chunk count.
 */
package com.melvanor.editor.config;

import java.util.prefs.Preferences;

/**
 * The editor's settings, kept in the user's preferences. The AI chat sessions payload can be
 * longer than one preference value may be, so it is stored in numbered chunks under a count.
 */
public class EditorConfig {
    private static final String PERSIST_HISTORY = "aiChat.persistHistory";
    private static final String SESSIONS_CHUNKS = "aiChat.sessions.chunks";
    private static final String SESSIONS_CHUNK = "aiChat.sessions.";
    private static final String ACTIVE_SESSION = "aiChat.activeSession";
    private static final int CHUNK_LENGTH = Preferences.MAX_VALUE_LENGTH;

    private final Preferences prefs = Preferences.userRoot().node("com/melvanor/editor");

    public boolean isAiChatPersistHistoryEnabled() {
        return prefs.getBoolean(PERSIST_HISTORY, true);
    }

    public void setAiChatPersistHistoryEnabled(boolean enabled) {
        prefs.putBoolean(PERSIST_HISTORY, enabled);
    }

    public void clearAiChatPersistHistoryPreferenceForTests() {
        prefs.remove(PERSIST_HISTORY);
    }

    public String getAiChatSessions() {
        StringBuilder payload = new StringBuilder();
        // Without a stored count this reads zero chunks and returns an empty string.
        int chunks = prefs.getInt(SESSIONS_CHUNKS, 0);
        for (int i = 0; i < chunks; i++) {
            payload.append(prefs.get(SESSIONS_CHUNK + i, ""));
        }
        return payload.toString();
    }

    public void setAiChatSessions(String payload) {
        // Clearing first removes keys past the new count, which a longer earlier payload may have
        // left behind.
        clearAiChatSessions();
        // Ceiling division: a payload of CHUNK_LENGTH + 1 characters gives two chunks, one of
        // exactly CHUNK_LENGTH gives one, and an empty payload gives zero.
        int chunks = (payload.length() + CHUNK_LENGTH - 1) / CHUNK_LENGTH;
        for (int i = 0; i < chunks; i++) {
            int start = i * CHUNK_LENGTH;
            prefs.put(SESSIONS_CHUNK + i, payload.substring(start, Math.min(payload.length(), start + CHUNK_LENGTH)));
        }
        prefs.putInt(SESSIONS_CHUNKS, chunks);
    }

    public void clearAiChatSessions() {
        int chunks = prefs.getInt(SESSIONS_CHUNKS, 0);
        for (int i = 0; i < chunks; i++) {
            prefs.remove(SESSIONS_CHUNK + i);
        }
        prefs.remove(SESSIONS_CHUNKS);
    }

    public int getAiChatActiveSessionIndex() {
        return prefs.getInt(ACTIVE_SESSION, 0);
    }

    public void setAiChatActiveSessionIndex(int index) {
        // Negative indexes are stored as 0.
        prefs.putInt(ACTIVE_SESSION, Math.max(0, index));
    }

    /** Forgets all kept chat: the sessions and which of them was selected. */
    public void clearAiChatHistory() {
        clearAiChatSessions();
        prefs.remove(ACTIVE_SESSION);
    }
}
