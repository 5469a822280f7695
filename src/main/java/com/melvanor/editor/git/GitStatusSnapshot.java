package com.melvanor.editor.git;

import java.util.List;

/** The branch and changed files from git status; when it failed, ok is false and error tells why. */
public record GitStatusSnapshot(
        boolean ok,
        String branch,
        List<GitFileChange> stagedChanges,
        List<GitFileChange> unstagedChanges,
        String error) {
}
