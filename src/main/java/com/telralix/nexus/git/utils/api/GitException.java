/*
 * A checked exception that must be caught or declared; the cause can be kept for the underlying
 * error.
 */
package com.telralix.nexus.git.utils.api;

/**
 * A git operation failed.
 */
public class GitException
    extends Exception
{
  private static final long serialVersionUID = 1L;

  public GitException(final String message) {
    super(message);
  }

  public GitException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
