package com.telralix.insight.scan.hash;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The hashes of a multi-valued HashType (one per class member), in member order; may be empty.
 */
class HashList
    implements IMatchable
{
  private final List<Hash> hashes;

  HashList(final List<Hash> hashes) {
    // The list is kept, not copied.
    this.hashes = hashes;
  }

  @Override
  public Collection<Hash> getHashes() {
    // A read-only view, so changes made by the list's owner still show through.
    return Collections.unmodifiableList(hashes);
  }
}
