/*
 * Drives AiChatPanel end to end against a local HTTP server that replies with the last line of
 * each request. A file path is dropped onto the transcript and sent, and the echoed reply must
 * appear. A second panel built from the same EditorConfig must then show that reply, which shows
 * the history was persisted through the config. Swing work runs on the event thread through
 * invokeAndWait while the test thread polls the transcript. cleanup clears the stored history and
 * the persistence preference after each test.
 */
package com.melvanor.editor.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.StringSelection;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melvanor.editor.config.EditorConfig;
import com.sun.net.httpserver.HttpServer;

class AiChatPanelChatTest {
    private final EditorConfig config = new EditorConfig();

    @AfterEach
    void cleanup() {
        config.clearAiChatHistory();
        config.clearAiChatPersistHistoryPreferenceForTests();
    }

    @Test
    void reply_landsInTranscriptAndSessionIsRestored(@TempDir Path dir) throws Exception {
        // Port 0 lets the system pick a free loopback port, and the real port is read back into
        // the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The reply echoes the last line it got, so it shows the prompt went out as UTF-8.
        server.createContext("/", exchange -> {
            String[] lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
            byte[] body = ("echo " + lines[lines.length - 1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("lucia.ai.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Path dropped = dir.resolve("notes.lucia");
        // The non-ASCII ñ checks that the file text reaches the server and comes back unchanged.
        Files.writeString(dropped, "let ñ = 1");
        try {
            config.setAiChatPersistHistoryEnabled(true);
            config.clearAiChatHistory();
            AtomicReference<AiChatPanel> panel = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                panel.set(new AiChatPanel(config));
                JTextArea transcript = find(panel.get(), "ai-chat-transcript", JTextArea.class);
                // Importing a string that holds the file path imitates dropping the file on the
                // transcript, and the echo shows the file's text was the last line sent.
                transcript.getTransferHandler().importData(
                        new TransferHandler.TransferSupport(transcript, new StringSelection(dropped.toString())));
                find(panel.get(), "ai-chat-send", JButton.class).doClick();
            });
            waitForTranscript(panel.get(), "echo let ñ = 1");

            // The new panel has no send clicked, so the reply can only come from history restored
            // out of the config.
            SwingUtilities.invokeAndWait(() -> panel.set(new AiChatPanel(config)));
            waitForTranscript(panel.get(), "echo let ñ = 1");
        } finally {
            server.stop(0);
        }
    }

    private static void waitForTranscript(AiChatPanel panel, String expected) throws Exception {
        AtomicReference<String> text = new AtomicReference<>("");
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, and reads the text on the
        // event thread each time.
        for (int i = 0; i < 100 && !text.get().contains(expected); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> text.set(find(panel, "ai-chat-transcript", JTextArea.class).getText()));
        }
        assertTrue(text.get().contains(expected), text.get());
    }

    /**
     * Searches nested containers depth first and returns the first component that has both the
     * given type and name, or null if none matches.
     */
    private static <T> T find(Container root, String name, Class<T> type) {
        for (Component component : root.getComponents()) {
            if (type.isInstance(component) && name.equals(component.getName())) {
                return type.cast(component);
            }
            T found = component instanceof Container nested ? find(nested, name, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
