package com.telralix.insight.scan.file;

import java.util.ArrayList;
import java.util.List;

/**
 * go.sum ({@code module version[/go.mod] hash}) and go.list ({@code go list -m all}: {@code module version}, the
 * main module without a version, replacements after {@code =>}).
 */
class GoModuleFileReader
    implements GoFileReader
{
  @Override
  public List<String[]> read(final String text) {
    List<String[]> modules = new ArrayList<>();
    for (String line : text.split("\\r?\\n")) {
      String[] tokens = line.trim().split("\\s+");
      // Only a second token starting with v counts, so the versionless main module line and blank
      // lines are skipped.
      if (tokens.length >= 2 && tokens[1].startsWith("v")) {
        // go.sum lists most modules twice (v1.2.3 and v1.2.3/go.mod), and both give the same pair.
        // For a replacement, the module before => is kept.
        modules.add(new String[]{tokens[0], tokens[1].replaceFirst("/go\\.mod$", "")});
      }
    }
    return modules;
  }
}
