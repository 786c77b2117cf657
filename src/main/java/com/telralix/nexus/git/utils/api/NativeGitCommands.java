package com.telralix.nexus.git.utils.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The git command lines {@link NativeGitApi} runs, without the git executable itself.
 */
public enum NativeGitCommands
{
  /**
   * Each constant holds only the arguments after the executable. createCommandList puts the
   * executable in front.
   */
  MERGE_BASE("merge-base"),
  /**
   * --heads limits the listed refs to branches.
   */
  LS_REMOTE("ls-remote", "--heads"),
  /**
   * Exits with 128 when the ref does not exist.
   */
  HEAD_EXISTS("rev-parse", "--verify"),
  /**
   * Tracked files only, like {@link #COMMIT}; empty output means there is nothing to commit.
   */
  GIT_STATUS("status", "--porcelain", "--untracked-files=no"),
  GET_ORIGIN("remote", "get-url", "origin"),
  SET_ORIGIN("remote", "set-url", "origin"),
  /**
   * --local reads and writes only the repository's own config, not the user or system config.
   */
  CONFIG_LOCAL("config", "--local"),
  /**
   * -fd removes untracked files and directories. Ignored files stay, since -x is not given.
   */
  CLEAN("clean", "-fd"),
  CHECKOUT("checkout"),
  /**
   * With -b, the checkout fails if the branch already exists.
   */
  CREATE_BRANCH_AND_CHECKOUT("checkout", "-b"),
  /**
   * Depth 1 fetches only the tip commit of what is fetched.
   */
  SHALLOW_FETCH("fetch", "--depth", "1", "origin"),
  /**
   * The largest depth fetches the whole history, also when an earlier fetch or clone was shallow.
   */
  DEEP_FETCH("fetch", "--depth=2147483647", "origin"),
  HARD_RESET("reset", "--hard"),
  HEAD_REF("rev-parse", "HEAD"),
  /**
   * Takes the tip of every branch, so a later fetch of any branch updates its origin/ ref (JGitApi
   * clones all branches too).
   */
  SHALLOW_CLONE("clone", "--no-checkout", "--depth", "1", "--no-single-branch", "-b"),
  /**
   * -b comes last in both clone commands, so the branch name must be the first argument passed to
   * with().
   */
  DEEP_CLONE("clone", "--no-checkout", "-b"),
  /**
   * Commits all changes of tracked files.
   */
  COMMIT("commit", "-a"),
  /**
   * Pushes the current branch to a branch of the same name on origin and tracks it.
   */
  PUSH("push", "--set-upstream", "origin", "HEAD"),
  /**
   * Without a scope option, git config writes to the repository's own config.
   */
  SPARSE_CHECKOUT("config", "core.sparseCheckout", "true");

  private final List<String> commands;

  NativeGitCommands(final String... commands) {
    // Unmodifiable, so callers cannot change the shared enum lists. with() copies before
    // appending.
    this.commands = Collections.unmodifiableList(Arrays.asList(commands));
  }

  public List<String> getCommands() {
    return commands;
  }

  /**
   * The command followed by the given arguments.
   */
  public List<String> with(final String... args) {
    List<String> result = new ArrayList<>(commands);
    result.addAll(Arrays.asList(args));
    return result;
  }
}
