package com.telralix.insight.scan.anon;

import com.telralix.insight.scan.util.HashUtils;

/**
 * Replaces names and artifact ids that must not leave the machine by their SHA-1 hashes.
 */
public class Anonymizer
{
  public String anonymizeArtifactId(final String id) {
    // Deterministic: the same id always gives the same hash, so artifacts still match across
    // scans.
    return hash(id);
  }

  /**
   * @return the SHA-1 (lower-case hex) of the given name
   */
  public String hash(final String name) {
    return HashUtils.hash(name, HashUtils.SHA1);
  }
}
