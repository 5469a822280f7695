/*
 * Unit tests for two static helpers of AiChatPanel: one turns a newline-separated drop payload
 * into Path objects, the other reads a file's text whether it was saved as UTF-8 or ISO-8859-1.
 * Each test builds its own input, so no state is shared.
 */
package com.melvanor.editor.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AiChatPanelTest {
    @Test
    void parseDroppedPathPayload_parsesNewlineSeparatedAbsolutePaths() {
        // The trailing newline must not add an empty entry, so exactly two paths are expected, in
        // order.
        String payload = "C:\\tmp\\one.lucia\nC:\\tmp\\two.txt\n";

        List<Path> parsed = AiChatPanel.parseDroppedPathPayload(payload);

        Assertions.assertEquals(2, parsed.size());
        Assertions.assertEquals(Path.of("C:\\tmp\\one.lucia"), parsed.get(0));
        Assertions.assertEquals(Path.of("C:\\tmp\\two.txt"), parsed.get(1));
    }

    @Test
    void parseDroppedPathPayload_ignoresBlankLinesAndMalformedEntries() {
        String payload = "\n  \nC:\\tmp\\ok.lucia\n::invalid::path::\n";

        List<Path> parsed = AiChatPanel.parseDroppedPathPayload(payload);

        // Loose bound: the colon-laden line may be a legal path on some file systems, so only the
        // first, valid entry is pinned.
        Assertions.assertTrue(parsed.size() >= 1);
        Assertions.assertEquals(Path.of("C:\\tmp\\ok.lucia"), parsed.get(0));
    }

    @Test
    void readFileWithCharsetFallback_readsUtf8File(@TempDir Path tempDir) throws IOException {
        Path file = tempDir.resolve("utf8.txt");
        // The ñ takes two bytes in UTF-8, so multibyte text must survive the read unchanged.
        String content = "Hola mundo ñoño";
        Files.writeString(file, content, StandardCharsets.UTF_8);

        String result = AiChatPanel.readFileWithCharsetFallback(file);

        Assertions.assertEquals(content, result);
    }

    @Test
    void readFileWithCharsetFallback_readsIso88591File(@TempDir Path tempDir) throws IOException {
        Path file = tempDir.resolve("latin1.psc");
        String content = "Selección de respuesta (éóúñ)";
        // These accented letters become single high bytes that are not valid UTF-8, so the test
        // passes only if the helper falls back to ISO-8859-1.
        Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));

        String result = AiChatPanel.readFileWithCharsetFallback(file);

        Assertions.assertEquals(content, result);
    }
}
