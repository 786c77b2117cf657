package com.telralix.insight.scan.file;

/**
 * An SBOM in a format or version that is not supported; the file is left out of the evaluation.
 */
public class UnsupportedSbomException
    extends RuntimeException
{
  /**
   * Unchecked, so callers need not catch it; the throws clauses only document it.
   */
  public UnsupportedSbomException(final String message) {
    super(message);
  }
}
