/*
 * Checks GitFileChange's status helpers. It is built from a path, a staged code and an unstaged
 * code, and the helpers report each code, whether each side has a change, and whether the entry is
 * untracked.
 */
package com.melvanor.editor.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GitFileChangeTest {

    @Test
    void unstagedStatusCode_returnsQuestionMarkForUntrackedEntry() {
        // An untracked file carries '?' in both code positions.
        GitFileChange change = new GitFileChange("docs/new.md", '?', '?');

        assertTrue(change.isUntracked());
        assertEquals('?', change.unstagedStatusCode());
    }

    @Test
    void stagedAndUnstagedCodes_areReportedByHelperMethods() {
        // 'M' staged with a blank unstaged code means only the staged side counts as changed.
        GitFileChange change = new GitFileChange("src/App.java", 'M', ' ');

        assertEquals('M', change.stagedStatusCode());
        assertEquals(' ', change.unstagedStatusCode());
        assertTrue(change.hasStagedChange());
        assertFalse(change.hasUnstagedChange());
    }
}
