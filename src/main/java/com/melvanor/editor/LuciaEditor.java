/*
 * Opens the one file named on the command line in a Swing window with a text area, Format and Save
 * buttons, the Git changes panel and the AI chat panel. Git work from the panel's buttons runs on
 * virtual threads through inBackground. inBackground disables the buttons first and re-enables
 * them afterwards only when the folder is a repository. Results and errors go back to the event
 * thread with invokeLater. The repository is detected once, in the background, right after the
 * window shows, and that sets the shared repository flag that every later inBackground call reads.
 */
package com.melvanor.editor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.melvanor.editor.config.EditorConfig;
import com.melvanor.editor.format.LuciaFormatter;
import com.melvanor.editor.git.GitChangesPanel;
import com.melvanor.editor.git.GitCommandResult;
import com.melvanor.editor.git.GitRepositoryInfo;
import com.melvanor.editor.git.GitService;
import com.melvanor.editor.git.GitStatusSnapshot;
import com.melvanor.editor.git.ProcessGitCommandRunner;
import com.melvanor.editor.ui.AiChatPanel;

/** The editor's window: one Lucia file, the Git changes of its folder and the AI chat. */
public class LuciaEditor implements GitChangesPanel.Actions {
    private final Path file;
    /**
     * Every git command runs with this folder as its working directory.
     */
    private final Path folder;
    private final GitService git = new GitService(new ProcessGitCommandRunner());
    private final GitChangesPanel gitPanel = new GitChangesPanel(this);
    private final JTextArea text = new JTextArea(30, 80);
    private final JFrame frame;
    /** Git runs off the event thread; its buttons stay off while it does, and outside a repository. */
    private volatile boolean repository;

    public static void main(String[] args) throws IOException {
        // Exactly one argument is accepted; anything else exits with status 2 before any window
        // opens.
        if (args.length != 1) {
            System.err.println("Usage: LuciaEditor path/to/file.lucia");
            System.exit(2);
        }
        Path file = Path.of(args[0]).toAbsolutePath();
        // A missing file opens as empty text, and the first Save creates it. The file is read on
        // the main thread, before the window is built on the event thread.
        String source = Files.exists(file) ? AiChatPanel.readFileWithCharsetFallback(file) : "";
        SwingUtilities.invokeLater(() -> new LuciaEditor(file, source));
    }

    private LuciaEditor(Path file, String source) {
        this.file = file;
        this.folder = file.getParent();
        text.setText(source);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        JButton format = new JButton("Format");
        // Format replaces the whole text with the formatter's result.
        format.addActionListener(e -> text.setText(LuciaFormatter.format(text.getText())));
        JButton save = new JButton("Save");
        save.addActionListener(e -> save());
        JPanel toolbar = new JPanel();
        toolbar.add(format);
        toolbar.add(save);

        JSplitPane side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, gitPanel, new AiChatPanel(new EditorConfig()));
        frame = new JFrame("Lucia Editor - " + file.getFileName());
        frame.add(toolbar, BorderLayout.NORTH);
        frame.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(text), side), BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);

        // The flag is set before the panel is told, and the status is fetched on this same thread
        // only inside a repository. The finally in inBackground then enables the buttons from the
        // flag, after the status update that is already queued.
        inBackground(() -> {
            GitRepositoryInfo info = git.detectRepository(folder);
            repository = info.repository();
            SwingUtilities.invokeLater(() -> gitPanel.showRepository(describe(info)));
            if (repository) {
                refreshNow();
            }
        });
    }

    private String describe(GitRepositoryInfo info) {
        if (!info.gitAvailable()) {
            return "Git was not found on PATH";
        }
        return info.repository()
                ? "Repository: " + info.repositoryName() + " (" + info.currentBranch() + ")"
                : "Not a Git repository: " + folder;
    }

    private void save() {
        try {
            // Files.writeString writes UTF-8 and replaces the file's whole content; on failure the
            // exception text is shown and the editor text is left as it is.
            Files.writeString(file, text.getText());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(frame, e.toString(), "Save", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void refresh() {
        inBackground(this::refreshNow);
    }

    @Override
    public void stageAll() {
        inBackground(() -> {
            if (succeeded(git.stageAll(folder))) {
                refreshNow();
            }
        });
    }

    @Override
    public void commit() {
        // The dialog runs on the event thread; null means the user cancelled, so nothing happens
        // and nothing is reported.
        String message = JOptionPane.showInputDialog(frame, "Commit message:");
        if (message == null) {
            return;
        }
        if (message.isBlank()) {
            JOptionPane.showMessageDialog(frame, "A commit needs a message; nothing was committed.");
            return;
        }
        inBackground(() -> {
            if (succeeded(git.commit(folder, message))) {
                refreshNow();
            }
        });
    }

    /**
     * Runs on a background thread: git status runs here, and only the display step is posted to
     * the event thread. Stage and commit call it directly, so a status refresh follows a success
     * within the same background task.
     */
    private void refreshNow() {
        GitStatusSnapshot snapshot = git.getStatusSnapshot(folder);
        SwingUtilities.invokeLater(() -> {
            if (snapshot.ok()) {
                gitPanel.showStatus(snapshot);
            } else {
                showGitError(snapshot.error());
            }
        });
    }

    /**
     * Runs off the event thread, so the error dialog is posted with invokeLater; the caller still
     * gets the result at once and refreshes only on success.
     */
    private boolean succeeded(GitCommandResult result) {
        if (!result.ok()) {
            // git tells some failures, such as "nothing to commit", on stdout alone.
            String why = result.stderr().isBlank() ? result.stdout() : result.stderr();
            SwingUtilities.invokeLater(() -> showGitError(why));
        }
        return result.ok();
    }

    private void showGitError(String message) {
        JOptionPane.showMessageDialog(frame, message, "Git", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The buttons are turned off on the calling event thread before the work starts, so a second
     * click can't start another git run until this one ends. The finally re-enables them even when
     * the work throws.
     */
    private void inBackground(Runnable gitWork) {
        gitPanel.setActionsEnabled(false);
        Thread.ofVirtual().start(() -> {
            try {
                gitWork.run();
            } finally {
                SwingUtilities.invokeLater(() -> gitPanel.setActionsEnabled(repository));
            }
        });
    }
}
