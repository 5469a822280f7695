/*
 * Checks GitService against a fake GitCommandRunner that returns canned results keyed by the git
 * arguments joined with spaces. The tests cover repository detection with and without git or a
 * repository, branch name normalization, porcelain status parsing and branch creation. Two tests
 * use real temporary folders to show that a .git marker on disk decides detection without running
 * rev-parse. The fake also records each command it receives, so tests can check which git calls
 * were made.
 */
package com.melvanor.editor.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertIterableEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class GitServiceTest {

    @Test
    void detectRepository_returnsMetadataWhenFolderIsGitRepo() {
        FakeRunner runner = new FakeRunner();
        // Each key is the argument list joined by single spaces, which must match exactly what
        // GitService passes to the runner.
        runner.when("--version", new GitCommandResult(0, "git version 2.49.0\n", ""));
        runner.when("rev-parse --is-inside-work-tree", new GitCommandResult(0, "true\n", ""));
        runner.when("rev-parse --show-toplevel", new GitCommandResult(0, "C:/repo/demo\n", ""));
        runner.when("branch --show-current", new GitCommandResult(0, "main\n", ""));
        // "remote" lists the remote names, and "remote get-url origin" then gives the URL of the
        // listed remote.
        runner.when("remote", new GitCommandResult(0, "origin\n", ""));
        runner.when("remote get-url origin", new GitCommandResult(0, "https://example.com/demo.git\n", ""));

        GitService service = new GitService(runner);
        // The folder is a subfolder that need not exist on disk. The repository name "demo" is
        // expected to come from the last segment of the rev-parse top-level path.
        GitRepositoryInfo info = service.detectRepository(Path.of("C:/repo/demo/src"));

        assertTrue(info.gitAvailable());
        assertTrue(info.repository());
        assertEquals("demo", info.repositoryName());
        assertEquals("main", info.currentBranch());
        assertTrue(info.hasRemote());
        assertEquals("origin", info.remoteName());
        assertEquals("https://example.com/demo.git", info.remoteUrl());
    }

    @Test
    void detectRepository_returnsNoRepositoryWhenFolderIsNotGitRepo() {
        FakeRunner runner = new FakeRunner();
        runner.when("--version", new GitCommandResult(0, "git version 2.49.0\n", ""));
        // Exit code 128 from rev-parse means the folder is not a repository, while git itself is
        // still reported as available.
        runner.when("rev-parse --is-inside-work-tree", new GitCommandResult(128, "", "fatal: not a git repository"));

        GitService service = new GitService(runner);
        GitRepositoryInfo info = service.detectRepository(Path.of("C:/random/folder"));

        assertTrue(info.gitAvailable());
        assertFalse(info.repository());
    }

    @Test
    void detectRepository_returnsUnavailableWhenGitIsMissing() {
        FakeRunner runner = new FakeRunner();
        // A nonzero exit from "--version" marks git as unavailable, and the repository flag is
        // expected to be false as well.
        runner.when("--version", new GitCommandResult(1, "", "git: command not found"));

        GitService service = new GitService(runner);
        GitRepositoryInfo info = service.detectRepository(Path.of("C:/repo/demo"));

        assertFalse(info.gitAvailable());
        assertFalse(info.repository());
    }

    @Test
    void listBranches_normalizesLocalAndRemoteNames() {
        FakeRunner runner = new FakeRunner();
        // The expected result drops the "* " current marker, the "remotes/origin/" prefix and the
        // HEAD alias line, and merges the local and remote copies of each name. It lists
        // feature/login before main even though main comes first in the output.
        runner.when(
                "branch --all --no-color",
                new GitCommandResult(
                        0,
                        """
                        * main
                          feature/login
                          remotes/origin/main
                          remotes/origin/feature/login
                          remotes/origin/HEAD -> origin/main
                        """,
                        ""
                )
        );

        GitService service = new GitService(runner);
        List<String> branches = service.listBranches(Path.of("C:/repo/demo"));

        assertIterableEquals(List.of("feature/login", "main"), branches);
    }

    @Test
    void getStatusSnapshot_parsesStagedAndUnstagedChanges() {
        FakeRunner runner = new FakeRunner();
        // "M  " is a staged change, " M " is an unstaged one, and the "??" untracked entry is also
        // counted as unstaged, giving one staged and two unstaged. The branch name is taken from
        // the "##" line before "...".
        runner.when(
                "status --porcelain=1 --branch",
                new GitCommandResult(
                        0,
                        """
                        ## main...origin/main
                        M  src/App.java
                         M README.md
                        ?? docs/new.md
                        """,
                        ""
                )
        );

        GitService service = new GitService(runner);
        GitStatusSnapshot snapshot = service.getStatusSnapshot(Path.of("C:/repo/demo"));

        assertTrue(snapshot.ok());
        assertEquals("main", snapshot.branch());
        assertEquals(1, snapshot.stagedChanges().size());
        assertEquals(2, snapshot.unstagedChanges().size());
        assertEquals("src/App.java", snapshot.stagedChanges().getFirst().path());
    }

    @Test
    void createAndCheckoutBranch_delegatesToCheckoutB() {
        FakeRunner runner = new FakeRunner();
        // Only "checkout -b" with the branch name is answered, so any other command would fail the
        // result.
        runner.when("checkout -b feature/git-panel", new GitCommandResult(0, "", ""));

        GitService service = new GitService(runner);
        GitCommandResult result = service.createAndCheckoutBranch(Path.of("C:/repo/demo"), "feature/git-panel");

        assertTrue(result.ok());
    }

    @Test
    void detectRepository_shortCircuitsWhenExistingFolderHasNoGitMarker() throws Exception {
        // A real empty temporary folder with no .git marker must be rejected after the version
        // check alone. The call list proves that no rev-parse was run.
        Path folder = Files.createTempDirectory("lucia-git-no-marker-");
        try {
            FakeRunner runner = new FakeRunner();
            runner.when("--version", new GitCommandResult(0, "git version 2.49.0\n", ""));

            GitService service = new GitService(runner);
            GitRepositoryInfo info = service.detectRepository(folder);

            assertTrue(info.gitAvailable());
            assertFalse(info.repository());
            assertIterableEquals(List.of("--version"), runner.calls());
        } finally {
            deleteRecursively(folder);
        }
    }

    @Test
    void detectRepository_usesGitMarkerRootForExistingNestedFolder() throws Exception {
        // The .git marker sits at the root, and detection starts two levels below it. It must
        // climb to the marker, use the root's folder name as the repository name and skip both
        // rev-parse calls.
        Path root = Files.createTempDirectory("lucia-git-marker-root-");
        Path marker = Files.createDirectories(root.resolve(".git"));
        Path nested = Files.createDirectories(root.resolve("src").resolve("main"));
        try {
            FakeRunner runner = new FakeRunner();
            runner.when("--version", new GitCommandResult(0, "git version 2.49.0\n", ""));
            runner.when("branch --show-current", new GitCommandResult(0, "main\n", ""));
            // An empty "remote" output means no remote is configured, so no get-url call is
            // answered.
            runner.when("remote", new GitCommandResult(0, "", ""));

            GitService service = new GitService(runner);
            GitRepositoryInfo info = service.detectRepository(nested);

            assertTrue(info.gitAvailable());
            assertTrue(info.repository());
            assertEquals(root.getFileName().toString(), info.repositoryName());
            assertFalse(runner.calls().contains("rev-parse --is-inside-work-tree"));
            assertFalse(runner.calls().contains("rev-parse --show-toplevel"));
        } finally {
            // The marker is removed first, and the root is then walked again to remove what
            // remains.
            deleteRecursively(marker);
            deleteRecursively(root);
        }
    }

    /**
     * Deletes deepest paths first by sorting on name count in descending order, so each child is
     * removed before its parent. For example, root/src/main is deleted before root/src, and
     * root/src before root. Deletion errors are ignored, and a null or missing path does nothing.
     */
    private static void deleteRecursively(Path root) throws IOException {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted((a, b) -> b.getNameCount() - a.getNameCount())
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException ignored) {
                        }
                    });
        }
    }

    /**
     * Records every command and answers from the registered responses.
     */
    private static final class FakeRunner implements GitCommandRunner {
        private final Map<String, GitCommandResult> responses = new HashMap<>();
        private final List<String> calls = new ArrayList<>();

        void when(String argsKey, GitCommandResult result) {
            responses.put(argsKey, result);
        }

        List<String> calls() {
            // Returns an unmodifiable copy, so a caller's view does not change when later commands
            // are recorded.
            return List.copyOf(calls);
        }

        @Override
        public GitCommandResult run(Path workingDirectory, List<String> args) {
            String key = String.join(" ", args);
            calls.add(key);
            // A command with no registered response gets exit code 1 and an "Unexpected command"
            // error, so an unplanned git call shows up as a failed result instead of an exception.
            return responses.getOrDefault(key, new GitCommandResult(1, "", "Unexpected command: " + key));
        }
    }
}
