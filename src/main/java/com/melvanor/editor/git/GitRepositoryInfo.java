/*
 * The result of repository detection. none() fills every string with an empty value, and hasRemote
 * tests for an empty name.
 */
package com.melvanor.editor.git;

public record GitRepositoryInfo(
        boolean gitAvailable,
        boolean repository,
        String repositoryName,
        String currentBranch,
        String remoteName,
        String remoteUrl) {

    static GitRepositoryInfo none(boolean gitAvailable) {
        return new GitRepositoryInfo(gitAvailable, false, "", "", "", "");
    }

    public boolean hasRemote() {
        return !remoteName.isEmpty();
    }
}
