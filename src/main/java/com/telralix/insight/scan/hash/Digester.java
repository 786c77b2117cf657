package com.telralix.insight.scan.hash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.telralix.insight.scan.hash.internal.asm.AsmClassFactory;
import com.telralix.insight.scan.hash.internal.asm.AsmClassNode;

/**
 * Computes the requested hashes of one file in a single read. The stream is always read to its
 * end, so digests wrapped around it by the caller (SHA-256, SHA-512) see every byte even when no
 * hash type is requested here. Hash types not requested are absent from the returned map.
 * <p>
 * CONTENT is the SHA-1 of the bytes. The Java type hashes are computed only for files named
 * *.class, from the bytes parsed by the ASM generation that fits the class-file version
 * (AsmClassFactory): with plain nodes for BYTECODE, SIGNATURE, TYPE, FIELD, METHOD and
 * METHOD_SIGNATURE, with the relocating nodes, which drop package names, for their NOPKG_ twins.
 * A class file ASM cannot read (or of a version newer than supported) makes digest() throw.
 */
public class Digester
{
  /**
   * A 32 KiB read buffer. Its size changes only how many reads happen, never the hashes.
   */
  private static final int BUFFER_SIZE = 32768;

  private static final String CLASS_FILE_SUFFIX = ".class";

  private static final Set<HashType> CLASS_TYPES = EnumSet.of(HashType.BYTECODE, HashType.SIGNATURE, HashType.TYPE,
      HashType.FIELD, HashType.METHOD, HashType.METHOD_SIGNATURE);

  private static final Set<HashType> NOPKG_CLASS_TYPES = EnumSet.of(HashType.NOPKG_BYTECODE,
      HashType.NOPKG_SIGNATURE, HashType.NOPKG_TYPE, HashType.NOPKG_FIELD, HashType.NOPKG_METHOD,
      HashType.NOPKG_METHOD_SIGNATURE);

  public Map<HashType, IMatchable> digest(final InputStream in, final String fileName, final Set<HashType> types)
      throws IOException, NoSuchAlgorithmException
  {
    final Map<HashType, IMatchable> hashes = new EnumMap<>(HashType.class);
    // Null when CONTENT is not requested, so no SHA-1 work is done for other hash types.
    final MessageDigest content = types.contains(HashType.CONTENT) ? MessageDigest.getInstance("SHA-1") : null;
    final boolean classTypes = !Collections.disjoint(types, CLASS_TYPES);
    final boolean nopkgClassTypes = !Collections.disjoint(types, NOPKG_CLASS_TYPES);
    // Bytes are buffered only when some class hash is requested and the name ends in ".class",
    // compared case-sensitively. The whole file is held in memory because the class parser needs
    // the complete bytes.
    final ByteArrayOutputStream classFile =
        (classTypes || nopkgClassTypes) && fileName.endsWith(CLASS_FILE_SUFFIX) ? new ByteArrayOutputStream() : null;
    final byte[] buffer = new byte[BUFFER_SIZE];
    int read;
    // Reads until -1 even when this method computes nothing, so digests wrapped around the stream
    // see every byte. A zero-length read adds nothing.
    while ((read = in.read(buffer)) >= 0) {
      if (content != null) {
        content.update(buffer, 0, read);
      }
      if (classFile != null) {
        classFile.write(buffer, 0, read);
      }
    }
    if (content != null) {
      hashes.put(HashType.CONTENT, new Hash(content.digest()));
    }
    if (classFile != null) {
      // One copy of the bytes is shared by both node kinds.
      final byte[] data = classFile.toByteArray();
      if (classTypes) {
        // A parse failure throws from here, and the map with CONTENT already in it is never
        // returned.
        putClassHashes(AsmClassFactory.newClassNode(data, 0, data.length), types, hashes, HashType.BYTECODE,
            HashType.SIGNATURE, HashType.TYPE, HashType.FIELD, HashType.METHOD, HashType.METHOD_SIGNATURE);
      }
      if (nopkgClassTypes) {
        // The relocating node parses the same bytes a second time, apart from the plain node.
        putClassHashes(AsmClassFactory.newRelocationClassNode(data, 0, data.length), types, hashes,
            HashType.NOPKG_BYTECODE, HashType.NOPKG_SIGNATURE, HashType.NOPKG_TYPE, HashType.NOPKG_FIELD,
            HashType.NOPKG_METHOD, HashType.NOPKG_METHOD_SIGNATURE);
      }
    }
    return hashes;
  }

  /**
   * Puts the requested ones of the six class hashes, taking them from the node under the given
   * types (the package-keeping or the NOPKG_ family).
   */
  private static void putClassHashes(final AsmClassNode node,
                                     final Set<HashType> types,
                                     final Map<HashType, IMatchable> hashes,
                                     final HashType bytecode,
                                     final HashType signature,
                                     final HashType type,
                                     final HashType field,
                                     final HashType method,
                                     final HashType methodSignature) throws NoSuchAlgorithmException
  {
    if (types.contains(bytecode)) {
      hashes.put(bytecode, new Hash(node.digestBytecode()));
    }
    if (types.contains(signature)) {
      hashes.put(signature, new Hash(node.digestSignature()));
    }
    if (types.contains(type)) {
      hashes.put(type, new Hash(node.digestType()));
    }
    if (types.contains(field)) {
      hashes.put(field, hashList(node.digestFields()));
    }
    if (types.contains(method)) {
      hashes.put(method, hashList(node.digestMethods()));
    }
    if (types.contains(methodSignature)) {
      hashes.put(methodSignature, hashList(node.digestMethodSignatures()));
    }
  }

  /**
   * Makes one Hash per member digest, kept in the node's member order. A class with no such
   * members gives an empty HashList.
   */
  private static IMatchable hashList(final List<byte[]> digests) {
    final List<Hash> hashes = new ArrayList<>(digests.size());
    for (final byte[] digest : digests) {
      hashes.add(new Hash(digest));
    }
    return new HashList(hashes);
  }
}
