package com.telralix.insight.scan.file;

/**
 * The hashes of a file could not be computed.
 */
public class CannotCalculateChecksumException
    extends RuntimeException
{
  public CannotCalculateChecksumException(final String path, final Exception cause) {
    // cause must not be null, since its message is copied into this one.
    super("Cannot calculate checksum of " + path + ": " + cause.getMessage(), cause);
  }
}
