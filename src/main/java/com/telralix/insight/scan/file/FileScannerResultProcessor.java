package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Reads a file whose whole text is the item content (SBOMs, Terraform plans, AI index files, .csproj files).
 */
public class FileScannerResultProcessor {

  private final Logger log;

  public FileScannerResultProcessor(final Logger log) {
    this.log = log;
  }

  /**
   * The file's text read as UTF-8, its lines joined by {@code \n} whatever line ends the file used. A read failure is
   * rethrown unchecked.
   */
  public String process(final TFile file) {
    log.debug("Reading file: {}", file.getAbsolutePath());
    try (InputStream in = new TFileInputStream(file);
         BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      // lines() strips \n, \r\n and \r endings, and joining drops a final line end, so a\r\nb\n
      // gives a\nb. InputStreamReader reads invalid UTF-8 bytes as replacement characters rather
      // than failing.
      return reader.lines().collect(Collectors.joining("\n"));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
