package com.telralix.nexus.git.utils;

/**
 * Rejects branch names that contain a sequence git does not allow in a ref name (the same list
 * {@link VersionRemediationTitleGenerator} removes) or a control character.
 * <p>
 * A null or empty name is left to the callers' own required-argument checks.
 */
public final class GitBranchNameValidator
{
  private GitBranchNameValidator() {
  }

  /**
   * @throws IllegalArgumentException if the name contains a banned sequence or a control character
   */
  public static void validate(final String branchName) {
    if (branchName == null || branchName.isEmpty()) {
      return;
    }
    // Banned sequences are checked before control characters, so a name that fails both checks
    // reports the sequence.
    for (String banned : VersionRemediationTitleGenerator.BANNED) {
      if (branchName.contains(banned)) {
        throw new IllegalArgumentException("Invalid branch name '" + branchName + "': must not contain '" + banned + "'");
      }
    }
    // Compares whole code points. Everything below 0x20 and DEL (0x7f) is rejected, and other
    // characters pass.
    if (branchName.codePoints().anyMatch(c -> c < 0x20 || c == 0x7f)) {
      throw new IllegalArgumentException("Invalid branch name '" + branchName + "': must not contain control characters");
    }
  }
}
