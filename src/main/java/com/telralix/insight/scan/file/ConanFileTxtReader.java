package com.telralix.insight.scan.file;

import java.util.ArrayList;
import java.util.List;

/**
 * conanfile.txt ({@code [requires]}) and conaninfo.txt ({@code [requires]}, {@code [full_requires]}, the latter with
 * {@code :package-id} suffixes); build and tool requirements are left out.
 */
class ConanFileTxtReader
    implements ConanFileReader
{
  private static final List<String> SECTIONS = List.of("[requires]", "[full_requires]");

  @Override
  public List<String> read(final String text) {
    List<String> references = new ArrayList<>();
    boolean inRequires = false;
    for (String rawLine : text.split("\\r?\\n")) {
      String line = rawLine.trim();
      // Any section header ends the current section, so only the lines under the listed headers
      // count.
      if (line.startsWith("[")) {
        inRequires = SECTIONS.contains(line);
      }
      else if (inRequires && !line.isEmpty() && !line.startsWith("#")) {
        // Drops a package-id suffix: zlib/1.2.11:0a1b gives zlib/1.2.11.
        references.add(line.split(":")[0].trim());
      }
    }
    return references;
  }
}
