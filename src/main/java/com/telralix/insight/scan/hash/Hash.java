package com.telralix.insight.scan.hash;

import java.util.Collection;
import java.util.Collections;

import com.telralix.insight.scan.util.HashUtils;

/**
 * One digest value; as an IMatchable it is a group of just itself.
 */
public class Hash
    implements IMatchable
{
  private final byte[] bytes;

  public Hash(final byte[] bytes) {
    // Copied, so later writes to the caller's array cannot change this hash.
    this.bytes = bytes.clone();
  }

  public String toHexString() {
    return HashUtils.toHex(bytes);
  }

  @Override
  public Collection<Hash> getHashes() {
    // A one-element list of itself, so callers can treat single and multi-valued hashes alike.
    return Collections.singletonList(this);
  }
}
