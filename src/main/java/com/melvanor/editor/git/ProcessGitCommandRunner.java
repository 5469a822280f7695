package com.melvanor.editor.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs the git program; when it can't be started, the failed result carries the reason. */
public class ProcessGitCommandRunner implements GitCommandRunner {
    @Override
    public GitCommandResult run(Path workingDirectory, List<String> args) {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(args);
        File stderr = null;
        try {
            // stderr goes to a file so that neither stream can fill up and stall git.
            stderr = File.createTempFile("lucia-git-", ".err");
            Process process = new ProcessBuilder(command)
                    .directory(workingDirectory.toFile())
                    .redirectError(stderr)
                    .start();
            String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            return new GitCommandResult(exitCode, stdout, new String(Files.readAllBytes(stderr.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new GitCommandResult(-1, "", "git could not run: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new GitCommandResult(-1, "", "git was interrupted");
        } finally {
            if (stderr != null) {
                stderr.delete();
            }
        }
    }
}
