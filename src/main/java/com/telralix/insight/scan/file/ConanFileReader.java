package com.telralix.insight.scan.file;

import java.util.List;

/**
 * Reads the package references a Conan file requires, as written there ({@code zlib/1.2.11},
 * {@code poco/1.9.4@user/channel#revision}).
 */
interface ConanFileReader {

  /**
   * Both readers give references in text order, and an empty list when nothing is required.
   */
  List<String> read(String text);
}
