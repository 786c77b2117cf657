/*
 * Parses the lines of a yarn 1 lock file in one pass. An unindented line starts an entry whose
 * comma-separated keys are name@specifier pairs, two-space lines give its version and may open a
 * dependencies block, and four-space lines inside that block are its direct dependencies. When the
 * next entry starts, and once more after the last line, addEntry records the finished entry in the
 * three collections the caller passes in.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Parse a classic (version 1) yarn lock file:
 *
 * <pre>
 * "@babel/core@^7.0.0", "@babel/core@^7.1.0":
 *   version "7.1.2"
 *   dependencies:
 *     debug "^4.1.0"
 * </pre>
 */
class YarnLockFileReaderV1
    extends AbstractYarnLockFileReader
{
  private final List<String> lines;

  YarnLockFileReaderV1(final List<String> lines)
  {
    this.lines = lines;
  }

  @Override
  void parseDependencyData(
      final Map<String, NpmDependency> npmDependencyByNameSpecifier,
      final Map<String, List<String>> directByNameSpecifier,
      final Set<NpmDependency> dependencies)
  {
    // keys stays null until the first entry header, so the addEntry call at that header does
    // nothing.
    List<String> keys = null;
    String version = null;
    List<String> directs = new ArrayList<>();
    boolean inDependencies = false;
    for (String line : lines) {
      if (line.isBlank() || line.trim().startsWith("#")) {
        continue;
      }
      if (!Character.isWhitespace(line.charAt(0))) {
        addEntry(keys, version, directs, npmDependencyByNameSpecifier, directByNameSpecifier, dependencies);
        keys = new ArrayList<>();
        // A header such as "@babel/core@^7.0.0", "@babel/core@^7.1.0": loses its trailing colon
        // and is split into two keys, each trimmed and passed through removeQuotes.
        for (String key : StringUtils.removeEnd(line.trim(), ":").split(",")) {
          keys.add(NpmManifestFileReader.removeQuotes(key.trim()));
        }
        version = null;
        directs = new ArrayList<>();
        inDependencies = false;
        continue;
      }
      String trimmed = line.trim();
      // Four-space indentation marks a line nested under a field; two-space lines are the entry's
      // own fields.
      boolean nested = line.startsWith("    ");
      if (!nested) {
        // Any field line resets the flag, so a dependencies block ends at the next field, such as
        // resolved.
        inDependencies = trimmed.equals("dependencies:") || trimmed.equals("optionalDependencies:");
        if (trimmed.startsWith("version ")) {
          version = NpmManifestFileReader.removeQuotes(trimmed.substring("version ".length()).trim());
        }
      }
      else if (inDependencies) {
        String[] nameSpecifier = splitNameValue(trimmed);
        if (nameSpecifier != null) {
          // The line debug "^4.1.0" adds debug@^4.1.0 to this entry's direct dependencies.
          directs.add(nameSpecifier[0] + "@" + nameSpecifier[1]);
        }
      }
    }
    addEntry(keys, version, directs, npmDependencyByNameSpecifier, directByNameSpecifier, dependencies);
  }

  /**
   * {@code "@types/node" "^14.0.0"} gives the name and the specifier without quotes.
   */
  private static String[] splitNameValue(final String line) {
    // For "@types/node" "^14.0.0" the closing quote is at 11, so the split is at 12; an unquoted
    // line without a space or an unclosed quote gives 0 and is rejected.
    int split = line.startsWith("\"") ? line.indexOf('"', 1) + 1 : line.indexOf(' ');
    if (split <= 0 || split >= line.length()) {
      return null;
    }
    String name = NpmManifestFileReader.removeQuotes(line.substring(0, split).trim());
    String value = NpmManifestFileReader.removeQuotes(line.substring(split).trim());
    return StringUtils.isAnyBlank(name, value) ? null : new String[]{name, value};
  }

  private static void addEntry(
      final List<String> keys,
      final String version,
      final List<String> directs,
      final Map<String, NpmDependency> npmDependencyByNameSpecifier,
      final Map<String, List<String>> directByNameSpecifier,
      final Set<NpmDependency> dependencies)
  {
    // Entries with no keys or no version are skipped without notice.
    if (keys == null || keys.isEmpty() || StringUtils.isBlank(version)) {
      return;
    }
    // Searching from index 1 skips a scope's leading @: for @babel/core@^7.0.0 the separator is 11
    // and the name is @babel/core.
    int separator = keys.get(0).indexOf('@', 1);
    if (separator < 0) {
      log.debug("Unable to determine the packageId for {}.", keys);
      return;
    }
    NpmDependency npmDependency = new NpmDependency(keys.get(0).substring(0, separator), version);
    dependencies.add(npmDependency);
    for (String key : keys) {
      String nameSpecifier = stripProtocol(key);
      // Keys without a specifier after the name are not mapped, but the dependency was already
      // added once above.
      if (nameSpecifier.indexOf('@', 1) < 0 || nameSpecifier.endsWith("@")) {
        continue;
      }
      npmDependencyByNameSpecifier.put(nameSpecifier, npmDependency);
      // All keys of one entry share the same list of direct dependencies.
      directByNameSpecifier.put(nameSpecifier, directs);
      // The specifier is the text after the last @, for example ^7.0.0.
      npmDependency.specifiers.add(nameSpecifier.substring(nameSpecifier.lastIndexOf('@') + 1));
    }
  }
}
