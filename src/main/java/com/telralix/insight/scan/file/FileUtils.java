package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * File helpers of the scan.
 */
public class FileUtils
{
  private static final String IAC_PREFIX = "iac:";

  /**
   * Infrastructure-as-code targets are named by an {@code iac:} pseudo path, like container targets
   * by {@code container:}; they are walked but not recorded as scan items.
   */
  public static boolean isIacFile(final File file) {
    // Only the raw path string is checked, so only a path given literally with the prefix matches.
    return file.getPath().startsWith(IAC_PREFIX);
  }

  /**
   * @return the UTF-8 lines of the file, in a list the caller may change
   */
  public static List<String> readLines(final TFile file) {
    try (InputStream is = new TFileInputStream(file)) {
      // The copy keeps the list mutable for callers. An empty file gives an empty list, and a read
      // failure is rethrown unchecked.
      return new ArrayList<>(IOUtils.readLines(is, StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
