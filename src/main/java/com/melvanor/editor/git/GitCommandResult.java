/*
 * Holds one git run's outcome; success means exit code zero.
 */
package com.melvanor.editor.git;

public record GitCommandResult(int exitCode, String stdout, String stderr) {
    public boolean ok() {
        return exitCode == 0;
    }
}
