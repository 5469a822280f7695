/*
 * Runs real git processes in temporary folders through ProcessGitCommandRunner, both directly and
 * through GitService, to check status snapshots, staging, committing and how failures are
 * reported. Each test first makes a fresh repository on branch main with a local author, then
 * reads outcomes from the ok flags, stderr and the staged and unstaged change lists.
 */
package com.melvanor.editor.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessGitCommandRunnerTest {
    private final ProcessGitCommandRunner runner = new ProcessGitCommandRunner();
    private final GitService service = new GitService(runner);

    private void initRepository(Path repo) {
        // Only the init result is checked; the two config calls give the repository an author
        // identity, which git needs before the first test can commit.
        assertTrue(runner.run(repo, List.of("init", "-q", "-b", "main")).ok());
        runner.run(repo, List.of("config", "user.name", "Test"));
        runner.run(repo, List.of("config", "user.email", "test@example.com"));
    }

    @Test
    void newFile_isStagedAndCommittedUntilStatusIsClean(@TempDir Path repo) throws Exception {
        initRepository(repo);
        Files.writeString(repo.resolve("main.lucia"), "let x = 1\n");

        GitStatusSnapshot before = service.getStatusSnapshot(repo);
        assertEquals("main", before.branch());
        // A file that was never added is listed as an untracked entry among the unstaged changes.
        assertTrue(before.unstagedChanges().getFirst().isUntracked());

        assertTrue(service.stageAll(repo).ok());
        assertEquals("main.lucia", service.getStatusSnapshot(repo).stagedChanges().getFirst().path());

        assertTrue(service.commit(repo, "First").ok());
        GitStatusSnapshot after = service.getStatusSnapshot(repo);
        assertTrue(after.ok());
        assertTrue(after.stagedChanges().isEmpty() && after.unstagedChanges().isEmpty());
    }

    @Test
    void failingCommandsComeBackAsFailedResults(@TempDir Path repo) {
        initRepository(repo);
        // With nothing staged, git exits with an error, and that must come back as a result with
        // ok false rather than as an exception.
        assertFalse(service.commit(repo, "Nothing staged").ok());

        // Running in a folder that does not exist must also fail and leave some text on stderr.
        GitCommandResult missingFolder = runner.run(repo.resolve("missing"), List.of("status"));
        assertFalse(missingFolder.ok());
        assertFalse(missingFolder.stderr().isBlank());
    }
}
