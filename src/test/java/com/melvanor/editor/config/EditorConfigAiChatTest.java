/*
 * Checks the AI chat settings kept by EditorConfig: the persist-history flag defaulting to on when
 * no preference exists, a large session payload surviving a set and get unchanged, the active
 * session index clamping negative values, and clearing stored sessions. The cleanup method resets
 * history, sessions, index and the persist preference after every test, so each test starts from
 * the same defaults.
 */
package com.melvanor.editor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EditorConfigAiChatTest {

    private final EditorConfig config = new EditorConfig();

    /**
     * Runs after each test and resets every AI chat value the tests touch, including the persist
     * preference, so a value written by one test cannot change another's result.
     */
    @AfterEach
    void cleanup() {
        config.clearAiChatHistory();
        config.clearAiChatSessions();
        config.setAiChatActiveSessionIndex(0);
        config.clearAiChatPersistHistoryPreferenceForTests();
    }

    @Test
    void aiChatPersistHistory_defaultsToEnabledWhenPreferenceMissing() {
        // Removes the preference first so the getter has to fall back to its default, which the
        // test expects to be enabled.
        config.clearAiChatPersistHistoryPreferenceForTests();
        assertTrue(config.isAiChatPersistHistoryEnabled());
    }

    @Test
    void aiChatSessions_roundTripSupportsChunkedPayload() {
        // Turns persistence on before writing the payload.
        config.setAiChatPersistHistoryEnabled(true);
        StringBuilder big = new StringBuilder();
        // Builds 2000 lines of 13 fixed characters plus the index digits, 32890 characters in all,
        // so the payload is large enough to need the chunked storage path and must still come back
        // identical.
        for (int i = 0; i < 2000; i++) {
            big.append("C\t").append(i).append("\tname\t0\t0\t\n");
        }
        String payload = big.toString();
        config.setAiChatSessions(payload);
        assertEquals(payload, config.getAiChatSessions());
    }

    @Test
    void aiChatActiveSessionIndex_isClampedToZeroOrGreater() {
        // A negative index is stored as 0, while a positive index such as 7 is kept as given.
        config.setAiChatActiveSessionIndex(-9);
        assertEquals(0, config.getAiChatActiveSessionIndex());
        config.setAiChatActiveSessionIndex(7);
        assertEquals(7, config.getAiChatActiveSessionIndex());
    }

    @Test
    void clearAiChatSessions_removesPersistedPayload() {
        // Stores a small payload with one C line and one E line, then checks it is present before
        // clearing.
        config.setAiChatSessions("C\ta\t0\t0\t\nE\n");
        assertFalse(config.getAiChatSessions().isBlank());
        config.clearAiChatSessions();
        assertEquals("", config.getAiChatSessions());
    }
}
