package com.telralix.nexus.git.utils.api;

import org.apache.commons.lang3.SystemUtils;

/**
 * Operating system checks for the native git calls.
 */
public final class OSUtils
{
  private OSUtils() {
  }

  public static boolean isOSWindows() {
    // Fixed when SystemUtils loads, from the os.name system property.
    return SystemUtils.IS_OS_WINDOWS;
  }
}
