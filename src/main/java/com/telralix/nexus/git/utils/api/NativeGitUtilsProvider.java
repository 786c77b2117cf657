package com.telralix.nexus.git.utils.api;

/**
 * Supplies the {@link NativeGitUtils} used by {@link NativeGitApi}.
 */
public class NativeGitUtilsProvider
{
  /**
   * One instance per provider, returned by every call to get().
   */
  private final NativeGitUtils nativeGitUtils = new NativeGitUtils();

  public NativeGitUtils get() {
    return nativeGitUtils;
  }
}
