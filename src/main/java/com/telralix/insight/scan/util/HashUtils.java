/*
 * Computes message digests of strings, files or streams and renders them as lowercase hexadecimal
 * text. Every hash overload gets a fresh MessageDigest for the named algorithm, feeds it bytes and
 * passes the finished digest to toHex. The File overload opens and closes the file itself and
 * delegates to the stream overload.
 */
package com.telralix.insight.scan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
  public static final String SHA1 = "SHA-1";

  private static final char[] HEX = {
      '0',
      '1',
      '2',
      '3',
      '4',
      '5',
      '6',
      '7',
      '8',
      '9',
      'a',
      'b',
      'c',
      'd',
      'e',
      'f'
  };

  private static MessageDigest getDigester(final String algo) {
    try {
      return MessageDigest.getInstance(algo);
    }
    catch (NoSuchAlgorithmException e) {
      // An unknown algorithm name surfaces as an unchecked IllegalArgumentException that keeps the
      // original cause.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public static String hash(final String value, final String algo) {
    MessageDigest digester = getDigester(algo);
    // A null value is hashed as zero bytes, so it gives the same result as the empty string.
    byte[] digest = digester.digest(value != null ? value.getBytes(StandardCharsets.UTF_8) : new byte[0]);
    return toHex(digest);
  }

  public static String hash(final File file, final String algo) throws IOException {
    try (FileInputStream is = new FileInputStream(file)) {
      return hash(is, algo);
    }
  }

  /**
   * Reads until the end of the stream, but closing the stream is left to the caller.
   */
  public static String hash(final InputStream is, final String algo) throws IOException {
    MessageDigest digester = getDigester(algo);

    byte[] buffer = new byte[32768];
    int read;
    while ((read = is.read(buffer)) >= 0) {
      digester.update(buffer, 0, read);
    }

    byte[] digest = digester.digest();
    return toHex(digest);
  }

  public static String toHex(final byte[] digest) {
    char[] chars = new char[digest.length * 2];
    for (int i = 0; i < digest.length; i++) {
      int loNibble = digest[i] & 0x0f;
      // Masking with 0xf0 before shifting drops the sign extension of negative bytes; for 0xA7 the
      // high nibble is 10 and the low nibble 7, giving "a7".
      int hiNibble = (digest[i] & 0xf0) >> 4;
      chars[(i << 1) + 0] = HEX[hiNibble];
      chars[(i << 1) + 1] = HEX[loNibble];
    }

    return new String(chars);
  }
}
