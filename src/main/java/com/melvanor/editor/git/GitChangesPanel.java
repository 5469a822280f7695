/*
 * A Swing panel with a repository label, a read-only list of changes and three buttons, each
 * passing its click to the matching Actions method. The owner decides when the buttons can be used
 * through setActionsEnabled. It fills the label and the list through showRepository and
 * showStatus.
 */
package com.melvanor.editor.git;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Shows the repository's changes, with buttons that hand refresh, stage all and commit on. */
public class GitChangesPanel extends JPanel {
    public interface Actions {
        void refresh();

        void stageAll();

        void commit();
    }

    private final JLabel repository = new JLabel(" ");
    private final JTextArea changes = new JTextArea(12, 30);
    private final List<JButton> buttons;

    public GitChangesPanel(Actions actions) {
        super(new BorderLayout());
        // The list is kept so that setActionsEnabled can switch all three buttons together.
        buttons = List.of(
                button("Refresh", "git-refresh", actions::refresh),
                button("Stage all", "git-stage-all", actions::stageAll),
                button("Commit", "git-commit", actions::commit));
        JPanel buttonRow = new JPanel();
        buttons.forEach(buttonRow::add);
        changes.setEditable(false);
        add(repository, BorderLayout.NORTH);
        add(new JScrollPane(changes), BorderLayout.CENTER);
        add(buttonRow, BorderLayout.SOUTH);
    }

    private static JButton button(String text, String name, Runnable action) {
        JButton button = new JButton(text);
        button.setName(name);
        button.addActionListener(e -> action.run());
        return button;
    }

    public void setActionsEnabled(boolean enabled) {
        buttons.forEach(button -> button.setEnabled(enabled));
    }

    public void showRepository(String text) {
        repository.setText(text);
    }

    /**
     * Example: an entry with codes 'M' and 'M' appears under both headings as "  M  path". An
     * untracked file appears only under Unstaged, with code '?'.
     */
    public void showStatus(GitStatusSnapshot snapshot) {
        StringBuilder text = new StringBuilder("Branch: " + snapshot.branch() + "\n\nStaged:\n");
        snapshot.stagedChanges().forEach(c -> text.append("  ").append(c.stagedStatusCode()).append("  ").append(c.path()).append('\n'));
        text.append("\nUnstaged:\n");
        snapshot.unstagedChanges().forEach(c -> text.append("  ").append(c.unstagedStatusCode()).append("  ").append(c.path()).append('\n'));
        changes.setText(text.toString());
    }
}
