package com.telralix.nexus.git.utils.api;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.exec.ProcessExecutor;

/**
 * Finds the git executable to run.
 */
public class GitExecutableUtils
{
  static final String DEFAULT_GIT_EXECUTABLE = "git";

  private static final int VERSION_TIMEOUT_IN_SECONDS = 30;

  /**
   * @param gitExecutable path or name of the git executable; blank means "git" on the path
   * @return the executable, after checking that "git --version" runs with it
   * @throws IllegalArgumentException if it cannot be run
   */
  public String validateGitExecutable(final String gitExecutable) {
    // A null value or one holding only whitespace falls back to "git" found on the path.
    String executable = StringUtils.isBlank(gitExecutable) ? DEFAULT_GIT_EXECUTABLE : gitExecutable;
    try {
      // exitValueNormal makes a non-zero exit throw, and the timeout makes a process that hangs
      // throw after 30 seconds.
      new ProcessExecutor()
          .command(executable, "--version")
          .timeout(VERSION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
          .exitValueNormal()
          .readOutput(true)
          .execute();
    }
    catch (Exception e) {
      // Restores the interrupt flag before wrapping, so callers still see the interruption.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new IllegalArgumentException("Git executable cannot be run: " + executable, e);
    }
    return executable;
  }
}
