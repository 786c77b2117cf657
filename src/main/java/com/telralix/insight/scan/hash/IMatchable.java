package com.telralix.insight.scan.hash;

import java.util.Collection;

/**
 * A value produced by the Digester for one HashType: a single Hash, or a group of hashes (one per
 * class member).
 */
public interface IMatchable
{
  /**
   * A single Hash gives a one-element collection, while a per-member group may be empty.
   */
  Collection<Hash> getHashes();
}
