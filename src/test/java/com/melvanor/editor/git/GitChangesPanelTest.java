/*
 * Checks that GitChangesPanel's setActionsEnabled turns its refresh, stage-all and commit buttons
 * off and back on. The panel is built on the Swing event dispatch thread with Actions that do
 * nothing, and the buttons are found by component name through a recursive walk of the panel's
 * containers.
 */
package com.melvanor.editor.git;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class GitChangesPanelTest {

    @Test
    void setActionsEnabled_togglesPanelButtons() throws Exception {
        // Swing components should be created and changed on the event dispatch thread, so the
        // whole test body runs there.
        runOnEdt(() -> {
            // The callbacks are never fired here, and only the buttons' enabled state is checked.
            GitChangesPanel panel = new GitChangesPanel(new GitChangesPanel.Actions() {
                @Override
                public void refresh() {
                    // no-op
                }

                @Override
                public void stageAll() {
                    // no-op
                }

                @Override
                public void commit() {
                    // no-op
                }
            });

            // The buttons are found by the names set on them, so renaming a button in the panel
            // breaks this lookup.
            JButton refresh = findButtonByName(panel, "git-refresh");
            JButton stageAll = findButtonByName(panel, "git-stage-all");
            JButton commit = findButtonByName(panel, "git-commit");
            assertNotNull(refresh);
            assertNotNull(stageAll);
            assertNotNull(commit);

            // Disabling must reach all three buttons, and enabling must bring all three back.
            panel.setActionsEnabled(false);
            assertFalse(refresh.isEnabled());
            assertFalse(stageAll.isEnabled());
            assertFalse(commit.isEnabled());

            panel.setActionsEnabled(true);
            assertTrue(refresh.isEnabled());
            assertTrue(stageAll.isEnabled());
            assertTrue(commit.isEnabled());
        });
    }

    /**
     * Searches depth-first and returns the first JButton with a matching name, or null if none is
     * found at any depth.
     */
    private static JButton findButtonByName(Container root, String name) {
        for (Component component : root.getComponents()) {
            if (component instanceof JButton button && name.equals(button.getName())) {
                return button;
            }
            if (component instanceof Container nestedContainer) {
                JButton nested = findButtonByName(nestedContainer, name);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Calls the runnable directly when already on the event dispatch thread, because invokeAndWait
     * throws when called from that thread. Otherwise it blocks until the runnable finishes, and a
     * failure inside it comes back wrapped in an InvocationTargetException, which still fails the
     * test.
     */
    private static void runOnEdt(Runnable r) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        SwingUtilities.invokeAndWait(r);
    }
}
