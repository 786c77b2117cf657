package com.telralix.insight.scan.file;

/**
 * An SBOM file in the scan could not be parsed or is not valid.
 */
public class InvalidSbomException
    extends RuntimeException
{
  /**
   * Carries only a message; no cause is kept.
   */
  public InvalidSbomException(final String message) {
    super(message);
  }
}
