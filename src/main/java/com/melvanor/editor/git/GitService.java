/*
 * Runs git commands through the given runner and turns their output into records: repository
 * details, branch lists and status snapshots. Every call passes the folder as the working
 * directory, so git finds the repository from there. Staging, committing and branch creation
 * return the runner's result unchanged for the caller to check.
 */
package com.melvanor.editor.git;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class GitService {
    private final GitCommandRunner runner;

    public GitService(GitCommandRunner runner) {
        this.runner = runner;
    }

    /**
     * For a folder that exists, the repository root is the nearest folder upwards that holds a
     * ".git" entry, and no rev-parse runs; for one that doesn't, rev-parse decides.
     */
    public GitRepositoryInfo detectRepository(Path folder) {
        // Any failure of git --version, including a runner that couldn't start git, reports git as
        // unavailable.
        if (!git(folder, "--version").ok()) {
            return GitRepositoryInfo.none(false);
        }
        Path root;
        if (Files.exists(folder)) {
            root = gitMarkerRoot(folder.toAbsolutePath());
        } else {
            GitCommandResult inside = git(folder, "rev-parse", "--is-inside-work-tree");
            boolean repository = inside.ok() && inside.stdout().strip().equals("true");
            root = repository ? Path.of(git(folder, "rev-parse", "--show-toplevel").stdout().strip()) : null;
        }
        if (root == null) {
            return GitRepositoryInfo.none(true);
        }
        // In a detached HEAD this prints nothing, so the branch is an empty string.
        String branch = git(folder, "branch", "--show-current").stdout().strip();
        // Only the first listed remote is kept; with none, no get-url call runs.
        String remote = git(folder, "remote").stdout().lines().findFirst().orElse("").strip();
        String url = remote.isEmpty() ? "" : git(folder, "remote", "get-url", remote).stdout().strip();
        // A filesystem root has no file name, so its whole path is used as the name.
        Path name = root.getFileName();
        return new GitRepositoryInfo(true, true, name == null ? root.toString() : name.toString(), branch, remote, url);
    }

    private static Path gitMarkerRoot(Path folder) {
        for (Path dir = folder; dir != null; dir = dir.getParent()) {
            if (Files.exists(dir.resolve(".git"))) {
                return dir;
            }
        }
        return null;
    }

    /** Local and remote branch names, without remote prefixes or the HEAD pointer, sorted once each. */
    public List<String> listBranches(Path folder) {
        TreeSet<String> branches = new TreeSet<>();
        // Example: "* main", "  remotes/origin/HEAD -> origin/main" and "  remotes/origin/main"
        // give just [main]. The star and the remote prefix are cut, the HEAD pointer line is
        // skipped and the TreeSet drops the duplicate.
        for (String line : git(folder, "branch", "--all", "--no-color").stdout().lines().toList()) {
            String name = line.strip();
            if (name.startsWith("* ")) {
                name = name.substring(2);
            }
            if (name.startsWith("remotes/")) {
                // Cuts up to the slash after the remote's name, so slashes inside a branch name
                // stay: "remotes/origin/a/b" gives "a/b".
                name = name.substring(name.indexOf('/', "remotes/".length()) + 1);
            }
            if (!name.isEmpty() && !name.contains(" -> ")) {
                branches.add(name);
            }
        }
        return List.copyOf(branches);
    }

    public GitStatusSnapshot getStatusSnapshot(Path folder) {
        // With --branch the first line starts with "## " and names the branch; each other line is
        // two status characters, a space and the path.
        GitCommandResult result = git(folder, "status", "--porcelain=1", "--branch");
        if (!result.ok()) {
            return new GitStatusSnapshot(false, "", List.of(), List.of(), result.stderr());
        }
        String branch = "";
        List<GitFileChange> staged = new ArrayList<>();
        List<GitFileChange> unstaged = new ArrayList<>();
        for (String line : result.stdout().lines().toList()) {
            if (line.startsWith("## ")) {
                // Examples: "## main...origin/main [ahead 1]" and "## No commits yet on main" both
                // give "main".
                String head = line.substring(3).replace("No commits yet on ", "");
                int upstream = head.indexOf("...");
                branch = upstream < 0 ? head : head.substring(0, upstream);
            } else if (line.length() > 3) {
                GitFileChange change = new GitFileChange(line.substring(3), line.charAt(0), line.charAt(1));
                if (change.hasStagedChange()) {
                    staged.add(change);
                }
                if (change.hasUnstagedChange()) {
                    unstaged.add(change);
                }
            }
        }
        return new GitStatusSnapshot(true, branch, staged, unstaged, "");
    }

    public GitCommandResult stageAll(Path folder) {
        return git(folder, "add", "-A");
    }

    public GitCommandResult commit(Path folder, String message) {
        return git(folder, "commit", "-m", message);
    }

    public GitCommandResult createAndCheckoutBranch(Path folder, String branch) {
        return git(folder, "checkout", "-b", branch);
    }

    private GitCommandResult git(Path folder, String... args) {
        return runner.run(folder, List.of(args));
    }
}
