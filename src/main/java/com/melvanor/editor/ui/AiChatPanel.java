/*
 * Keeps a list of chat sessions, shows the selected session's turns, and sends the whole
 * conversation to an HTTP service on a virtual thread. The sessions list and the combo box hold
 * the same sessions in the same order, so the combo's selected index picks the current session.
 * Each change is saved through EditorConfig while history is kept. Dropped files are read and
 * added to the prompt as text; they are not sent by themselves.
 */
package com.melvanor.editor.ui;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import com.melvanor.editor.config.EditorConfig;

/**
 * Chat sessions with the AI service at the URL in the system property "lucia.ai.url". While the
 * config keeps history, the sessions are saved one line a record: "C name" opens a session, "U"
 * and "A" lines hold the user's and the service's turns ("X" an error), "E" closes it; fields are
 * tab-separated and backslash-escaped.
 */
public class AiChatPanel extends JPanel {
    /**
     * Role is "U" for the user, "A" for the service's answer and "X" for an error; the role letter
     * is also the record type that save writes.
     */
    private record Turn(String role, String text) {
    }

    private record Session(String name, List<Turn> turns) {
    }

    private final EditorConfig config;
    /**
     * Turn lists are changed in place, so a session captured by send still receives its reply
     * after the user switches to another session.
     */
    private final List<Session> sessions = new ArrayList<>();
    private final JComboBox<String> sessionList = new JComboBox<>();
    private final JTextArea transcript = new JTextArea(16, 40);
    private final JTextArea prompt = new JTextArea(4, 40);
    private final JButton send = new JButton("Send");
    private final JCheckBox keepHistory = new JCheckBox("Keep history");

    public AiChatPanel(EditorConfig config) {
        super(new BorderLayout());
        this.config = config;
        if (config.isAiChatPersistHistoryEnabled()) {
            restore(config.getAiChatSessions());
        }
        if (sessions.isEmpty()) {
            sessions.add(new Session("Chat 1", new ArrayList<>()));
        }
        sessions.forEach(session -> sessionList.addItem(session.name()));
        // The stored index is never negative, and min keeps it below the session count, so an
        // index past the end picks the last session.
        sessionList.setSelectedIndex(Math.min(config.getAiChatActiveSessionIndex(), sessions.size() - 1));
        // The listener is added after the list is filled and selected, so those calls run neither
        // showTranscript nor save. The index is -1 while removeAllItems empties the list in
        // clearHistory, and the check keeps current() from being called then.
        sessionList.addActionListener(e -> {
            if (sessionList.getSelectedIndex() >= 0) {
                showTranscript();
                save();
            }
        });

        JButton newSession = new JButton("New");
        JButton clear = new JButton("Clear");
        keepHistory.setSelected(config.isAiChatPersistHistoryEnabled());
        sessionList.setName("ai-chat-sessions");
        newSession.setName("ai-chat-new");
        clear.setName("ai-chat-clear");
        keepHistory.setName("ai-chat-keep-history");
        transcript.setName("ai-chat-transcript");
        prompt.setName("ai-chat-prompt");
        send.setName("ai-chat-send");
        newSession.addActionListener(e -> startSession());
        clear.addActionListener(e -> clearHistory());
        keepHistory.addActionListener(e -> setKeepHistory(keepHistory.isSelected()));
        send.addActionListener(e -> send());

        JPanel top = new JPanel();
        top.add(sessionList);
        top.add(newSession);
        top.add(keepHistory);
        top.add(clear);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(new JScrollPane(prompt), BorderLayout.CENTER);
        bottom.add(send, BorderLayout.EAST);
        transcript.setEditable(false);
        transcript.setLineWrap(true);
        prompt.setLineWrap(true);
        add(top, BorderLayout.NORTH);
        add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(transcript), bottom), BorderLayout.CENTER);

        // Set on the transcript as well as the panel, because a text area has a drop handler of
        // its own that would otherwise take the drop.
        TransferHandler dropFiles = new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                        || support.isDataFlavorSupported(DataFlavor.stringFlavor);
            }

            @Override
            public boolean importData(TransferSupport support) {
                return addDroppedFiles(support.getTransferable());
            }
        };
        setTransferHandler(dropFiles);
        transcript.setTransferHandler(dropFiles);
        showTranscript();
    }

    /** One path a line; blank lines and paths the platform rejects are skipped. */
    public static List<Path> parseDroppedPathPayload(String payload) {
        List<Path> paths = new ArrayList<>();
        // Example: "a.txt", an empty line and "  b.txt " give the paths a.txt and b.txt.
        for (String line : payload.lines().map(String::strip).filter(line -> !line.isEmpty()).toList()) {
            try {
                paths.add(Path.of(line));
            } catch (InvalidPathException ignored) {
                // not a path on this platform
            }
        }
        return paths;
    }

    /** The file's text as UTF-8, or as ISO-8859-1 when its bytes are not valid UTF-8. */
    public static String readFileWithCharsetFallback(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        try {
            // A new decoder reports malformed input by throwing instead of replacing it, and that
            // is what lets the fallback run. ISO-8859-1 maps every byte to one character, so it
            // can't fail.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private boolean addDroppedFiles(Transferable dropped) {
        try {
            // A file list is preferred; plain text is read as one path a line.
            List<Path> files = dropped.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    ? ((List<?>) dropped.getTransferData(DataFlavor.javaFileListFlavor)).stream()
                            .map(file -> ((File) file).toPath()).toList()
                    : parseDroppedPathPayload((String) dropped.getTransferData(DataFlavor.stringFlavor));
            for (Path file : files) {
                // Each file is added as its name, a colon, its content and a newline. If a later
                // file fails, the ones before it stay in the prompt and the drop returns false.
                prompt.append(file.getFileName() + ":\n" + readFileWithCharsetFallback(file) + "\n");
            }
            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
    }

    private Session current() {
        // Valid only while a combo item is selected.
        return sessions.get(sessionList.getSelectedIndex());
    }

    private void startSession() {
        // Names follow the count, so after Clear the first session is Chat 1 again.
        Session session = new Session("Chat " + (sessions.size() + 1), new ArrayList<>());
        sessions.add(session);
        // The session is added to the list before the combo item, because adding or selecting an
        // item can fire the listener, which reads the list.
        sessionList.addItem(session.name());
        // Selecting it fires the listener, which shows the empty transcript and saves.
        sessionList.setSelectedIndex(sessions.size() - 1);
    }

    private void clearHistory() {
        // Stored history is cleared first. startSession then selects the new Chat 1, and the
        // listener call saves it if history is kept.
        config.clearAiChatHistory();
        sessions.clear();
        sessionList.removeAllItems();
        startSession();
    }

    private void setKeepHistory(boolean keep) {
        config.setAiChatPersistHistoryEnabled(keep);
        // Turning history on saves what is open now; turning it off erases the stored sessions and
        // selection.
        if (keep) {
            save();
        } else {
            config.clearAiChatHistory();
        }
    }

    private void send() {
        String text = prompt.getText().strip();
        if (text.isEmpty()) {
            return;
        }
        Session session = current();
        StringBuilder conversation = new StringBuilder();
        // Error turns are left out of what is sent. Example: turns U hi, A hello, X failure and
        // the prompt "more" give "User: hi", "AI: hello", "User: more", each ending in a newline.
        session.turns().stream()
                .filter(turn -> !turn.role().equals("X"))
                .forEach(turn -> conversation.append(turn.role().equals("U") ? "User: " : "AI: ").append(turn.text()).append('\n'));
        conversation.append("User: ").append(text).append('\n');
        // The user's turn is stored and shown before the request, and Send stays off until the
        // reply arrives, so no second request starts in the meantime.
        session.turns().add(new Turn("U", text));
        prompt.setText("");
        send.setEnabled(false);
        showTranscript();
        Thread.ofVirtual().start(() -> {
            Turn reply = ask(conversation.toString());
            // The reply is added on the event thread to the session the request came from, then
            // saved.
            SwingUtilities.invokeLater(() -> {
                session.turns().add(reply);
                send.setEnabled(true);
                showTranscript();
                save();
            });
        });
    }

    private static Turn ask(String conversation) {
        // The property is read on every request, so a change takes effect on the next send.
        String url = System.getProperty("lucia.ai.url", "http://localhost:8765/");
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "text/plain; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(conversation, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status below 400 counts as an answer, with the body as its text; 400 and above
            // become an error turn that carries the status and the body.
            return response.statusCode() < 400
                    ? new Turn("A", response.body())
                    : new Turn("X", "HTTP " + response.statusCode() + ": " + response.body());
        } catch (IOException | IllegalArgumentException e) {
            return new Turn("X", "Could not reach " + url + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Turn("X", e.toString());
        }
    }

    private void showTranscript() {
        StringBuilder text = new StringBuilder();
        for (Turn turn : current().turns()) {
            // Any role other than U and A, such as X or an unknown letter from restored data, is
            // shown as Error.
            String who = switch (turn.role()) {
                case "U" -> "You";
                case "A" -> "AI";
                default -> "Error";
            };
            text.append(who).append(": ").append(turn.text()).append("\n\n");
        }
        transcript.setText(text.toString());
    }

    private void save() {
        if (!config.isAiChatPersistHistoryEnabled()) {
            return;
        }
        StringBuilder payload = new StringBuilder();
        for (Session session : sessions) {
            // Example: a session "Chat 1" with one user turn reading a, tab, b is written as three
            // lines: C, tab, Chat 1; then U, tab, a, backslash, t, b; then E.
            payload.append("C\t").append(escape(session.name())).append('\n');
            session.turns().forEach(turn -> payload.append(turn.role()).append('\t').append(escape(turn.text())).append('\n'));
            payload.append("E\n");
        }
        config.setAiChatSessions(payload.toString());
        config.setAiChatActiveSessionIndex(sessionList.getSelectedIndex());
    }

    private void restore(String payload) {
        for (String line : payload.lines().toList()) {
            // The limit 2 keeps everything after the first tab as the text.
            String[] fields = line.split("\t", 2);
            switch (fields[0]) {
                case "C" -> sessions.add(new Session(unescape(fields[1]), new ArrayList<>()));
                case "E" -> {
                }
                // Any other record is a turn, added to the last session opened by a C line.
                default -> sessions.getLast().turns().add(new Turn(fields[0], unescape(fields[1])));
            }
        }
    }

    private static String escape(String text) {
        // Backslashes are doubled first so that the escapes added afterwards are not doubled.
        // Carriage returns are escaped too, because String.lines also splits on them.
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A known letter after a backslash gives its control character, and any other
            // character stands for itself, so a doubled backslash gives one backslash. A backslash
            // at the very end is kept as it is.
            if (c == '\\' && i + 1 < text.length()) {
                c = switch (text.charAt(++i)) {
                    case 't' -> '\t';
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    default -> text.charAt(i);
                };
            }
            out.append(c);
        }
        return out.toString();
    }
}
