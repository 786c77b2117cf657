package com.telralix.insight.scan.file;

import java.util.List;

/**
 * Reads the Go modules a Go file pins, each as {@code {module path, version}}.
 */
interface GoFileReader {

  /**
   * Either element may be null, and a parse failure propagates as the thrown exception.
   */
  List<String[]> read(String text) throws Exception;
}
