package com.telralix.insight.scan.hash.internal.asm;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 over the parts of a class model. Every string is fed with its length and a null with -1,
 * so no two different sequences of parts feed the same bytes.
 */
public class ClassFileDigest
{
  private final MessageDigest messageDigest;

  public ClassFileDigest() throws NoSuchAlgorithmException {
    messageDigest = MessageDigest.getInstance("SHA-1");
  }

  /**
   * Big-endian, always four bytes: 258 feeds 00 00 01 02.
   */
  void update(final int value) {
    messageDigest.update((byte) (value >>> 24));
    messageDigest.update((byte) (value >>> 16));
    messageDigest.update((byte) (value >>> 8));
    messageDigest.update((byte) value);
  }

  void update(final boolean value) {
    update(value ? 1 : 0);
  }

  /**
   * The length is the UTF-8 byte count, not the char count: "é" feeds length 2.
   */
  void update(final String value) {
    if (value == null) {
      update(-1);
    }
    else {
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      update(bytes.length);
      messageDigest.update(bytes);
    }
  }

  /**
   * A null array feeds -1 and an empty one feeds 0, so they differ.
   */
  void update(final String[] values) {
    if (values == null) {
      update(-1);
    }
    else {
      update(values.length);
      for (final String value : values) {
        update(value);
      }
    }
  }

  /**
   * A constant (field value, annotation value, instruction operand) is fed as its kind and its
   * text, so the string "1" and the int 1 differ.
   */
  void updateValue(final Object value) {
    update(valueString(value));
  }

  public byte[] digest() {
    return messageDigest.digest();
  }

  /**
   * Text of a constant: the simple class name and the value, arrays (primitive ones too) element by
   * element. ASM Type and Handle print their descriptors, which is what the hash needs of them.
   */
  static String valueString(final Object value) {
    // Array elements are boxed by Array.get, so int[]{1,2} reads "int[Integer:1,Integer:2]"; a
    // null element reads "null".
    if (value == null) {
      return null;
    }
    if (value.getClass().isArray()) {
      StringBuilder text = new StringBuilder(value.getClass().getComponentType().getSimpleName()).append('[');
      for (int i = 0, n = Array.getLength(value); i < n; i++) {
        text.append(i == 0 ? "" : ",").append(valueString(Array.get(value, i)));
      }
      return text.append(']').toString();
    }
    return value.getClass().getSimpleName() + ':' + value;
  }
}
