package com.melvanor.editor.git;

/** One path from porcelain v1 status: the staged code, then the unstaged code; ' ' is no change. */
public record GitFileChange(String path, char stagedStatusCode, char unstagedStatusCode) {
    public boolean isUntracked() {
        return stagedStatusCode == '?' && unstagedStatusCode == '?';
    }

    public boolean hasStagedChange() {
        return stagedStatusCode != ' ' && !isUntracked();
    }

    public boolean hasUnstagedChange() {
        return unstagedStatusCode != ' ';
    }
}
