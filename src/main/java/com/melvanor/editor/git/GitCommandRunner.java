package com.melvanor.editor.git;

import java.nio.file.Path;
import java.util.List;

/** Runs one git command, given without the leading "git", in a working directory. */
public interface GitCommandRunner {
    GitCommandResult run(Path workingDirectory, List<String> args);
}
