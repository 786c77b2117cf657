package com.telralix.insight.scan.hash;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DigesterTest
{
  @Test
  void contentHashIsTheSha1OfTheBytes() throws Exception {
    Map<HashType, IMatchable> hashes = new Digester().digest(
        new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII)), "abc.txt", EnumSet.of(HashType.CONTENT));

    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ((Hash) hashes.get(HashType.CONTENT)).toHexString());
    assertEquals(1, hashes.size());
  }
}
