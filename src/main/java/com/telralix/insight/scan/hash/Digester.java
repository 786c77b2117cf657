package com.telralix.insight.scan.hash;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Computes the requested hashes of one file in a single read. The stream is always read to its
 * end, so digests wrapped around it by the caller (SHA-256, SHA-512) see every byte even when no
 * hash type is requested here. Hash types not requested are absent from the returned map.
 */
public class Digester
{
  private static final int BUFFER_SIZE = 32768;

  public Map<HashType, IMatchable> digest(final InputStream in, final String fileName, final Set<HashType> types)
      throws IOException, NoSuchAlgorithmException
  {
    final Map<HashType, IMatchable> hashes = new EnumMap<>(HashType.class);
    final MessageDigest content = types.contains(HashType.CONTENT) ? MessageDigest.getInstance("SHA-1") : null;
    final byte[] buffer = new byte[BUFFER_SIZE];
    int read;
    while ((read = in.read(buffer)) >= 0) {
      if (content != null) {
        content.update(buffer, 0, read);
      }
    }
    if (content != null) {
      hashes.put(HashType.CONTENT, new Hash(content.digest()));
    }
    return hashes;
  }
}
