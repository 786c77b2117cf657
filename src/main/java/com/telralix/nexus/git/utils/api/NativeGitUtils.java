package com.telralix.nexus.git.utils.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds native git command lines.
 */
public class NativeGitUtils
{
  public List<String> createCommandList(final String gitExecutable, final List<String> command) {
    // Sized for the executable plus the arguments. ("git", [status, --porcelain]) gives [git,
    // status, --porcelain].
    List<String> result = new ArrayList<>(command.size() + 1);
    result.add(gitExecutable);
    result.addAll(command);
    return result;
  }

  /**
   * The argument that sets an empty email. On Windows an empty argument would be lost on the way
   * to the process, so it is written as a quoted empty string there.
   */
  public String getOSSpecificDefaultEmail() {
    return OSUtils.isOSWindows() ? "\"\"" : "";
  }
}
