/*
 * Reads a yarn.lock once and splits it into lines, accepting both LF and CRLF endings. A line
 * starting with __metadata: selects YarnLockFileReaderV2 over the YAML tree of the whole content;
 * otherwise YarnLockFileReaderV1 parses the lines.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the reader for a yarn.lock: yarn 2 and later write YAML with a {@code __metadata} entry, yarn 1 its own
 * format.
 */
final class YarnReaderFactory {

  private YarnReaderFactory() {
  }

  public static NpmManifestFileReader getInstance(final TFile yarnLock) {
    String content = new NpmManifestFileReader() {}.readContent(yarnLock);
    List<String> lines = Arrays.asList(content.split("\\r?\\n"));
    boolean berry = lines.stream().anyMatch(line -> line.startsWith("__metadata:"));
    if (!berry) {
      return new YarnLockFileReaderV1(lines);
    }
    try {
      JsonNode jsonNode = new ObjectMapper(new YAMLFactory()).readTree(content);
      return new YarnLockFileReaderV2(jsonNode);
    }
    catch (IOException e) {
      // A YAML parse failure is rethrown unchecked, so getInstance declares no checked exception.
      throw new UncheckedIOException(e);
    }
  }
}
