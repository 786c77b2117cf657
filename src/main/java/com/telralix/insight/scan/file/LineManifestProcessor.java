package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;

import org.slf4j.Logger;

/**
 * Common part of the processors of package listings (one package a line, as written by the package tools): the
 * content is the listing without comments, blank or unreadable lines, and without the packages whose names may not
 * be included.
 */
abstract class LineManifestProcessor {

  protected final FileVisitor fileVisitor;

  protected final Logger log;

  private final String kind;

  LineManifestProcessor(final FileVisitor fileVisitor, final String kind) {
    this.fileVisitor = fileVisitor;
    // Logs through the visitor's logger.
    this.log = fileVisitor.log;
    this.kind = kind;
  }

  /**
   * Every kept line ends with a newline; a listing with no package gives an empty string.
   */
  public String process(final TFile file) {
    log.debug("Processing {} file: {}", kind, file.getAbsolutePath());
    List<String> lines = FileUtils.readLines(file);
    StringBuilder content = new StringBuilder();
    for (String rawLine : lines) {
      String line = clean(rawLine);
      // Tested after cleaning, so an indented # line is a comment too.
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      // A line without a package is logged and dropped, not treated as an error.
      String name = packageName(line);
      if (name == null) {
        log.debug("Skipping {} line without a package: {}", kind, line);
      }
      else if (!fileVisitor.includeResourceName(name)) {
        log.debug("Not including {} package '{}'.", kind, name);
      }
      else {
        // The cleaned line is kept, not the raw one.
        content.append(line).append('\n');
      }
    }
    return content.toString();
  }

  /**
   * The line as it is kept, trimmed.
   */
  String clean(final String line) {
    return line.trim();
  }

  /**
   * The name of the package a cleaned line lists, or null when the line lists no package with a version.
   */
  abstract String packageName(String line);
}
