/*
 * Reads a lock file already parsed into a Jackson tree and fills three caller-supplied
 * collections. It adds one NpmDependency per package entry to the set, and fills two maps keyed by
 * normalized "name@specifier" strings: one points to that dependency, the other to its list of
 * dependency requests. Each top-level field is one entry whose key may list several
 * comma-separated specifiers, all resolving to the same version. After every entry is read, each
 * dependency in the map gets the specifier part of every key pointing to it. Entries without a
 * usable package id or textual version are logged at debug level and skipped.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.insight.scan.manifest.NpmDependency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse an NPM yarn version 2 lock file.
 */
class YarnLockFileReaderV2
    extends AbstractYarnLockFileReader
{
  private static final Logger log = LoggerFactory.getLogger(YarnLockFileReaderV2.class);

  /**
   * The parsed lock file; only its top-level fields are walked, reading each one's "version" and
   * "dependencies" children.
   */
  private final JsonNode jsonNode;

  YarnLockFileReaderV2(final JsonNode jsonNode)
  {
    this.jsonNode = jsonNode;
  }

  @Override
  void parseDependencyData(
      final Map<String, NpmDependency> npmDependencyByNameSpecifier,
      final Map<String, List<String>> directByNameSpecifier,
      final Set<NpmDependency> dependencies)
  {
    Iterator<Map.Entry<String, JsonNode>> fieldIterator = jsonNode.fields();
    while (fieldIterator.hasNext()) {
      Map.Entry<String, JsonNode> field = fieldIterator.next();

      if (field.getKey().startsWith("__")) {
        continue; // it's not a package entry, skip
      }

      // this is either a single packageId@version or multiple packageId@version entries joined by a ','
      String[] nameSpecifiers = field.getKey().split(",");

      // search from index 1 so the leading '@' of a scoped package name is skipped
      int packageIdVersionSeparatorIndex = nameSpecifiers[0].indexOf('@', 1);

      // Only the first specifier of the key sets the package id; for "@babel/core@npm:^7.0.0,
      // @babel/core@npm:^7.1.0" the separator is the '@' after "@babel/core". A key with no '@'
      // past its first character has no version part and is skipped.
      if (packageIdVersionSeparatorIndex == -1) {
        log.debug("Unable to determine the packageId for {}.", field);
        continue;
      }

      // With the example above this gives "@babel/core", keeping the scope's leading '@'.
      final String packageId = nameSpecifiers[0].substring(0, packageIdVersionSeparatorIndex);

      JsonNode versionNode = field.getValue().path("version");
      if (!versionNode.isTextual()) {
        log.debug("Unable to determine the exact version for {}.", field);
        continue;
      }

      // The resolved version is trimmed and passed through NpmManifestFileReader.removeQuotes
      // before it becomes the NpmDependency version.
      final String version = NpmManifestFileReader.removeQuotes(versionNode.asText().trim());

      if (StringUtils.isAnyBlank(packageId, version)) {
        log.debug("Unable to determine the packageId and/or exact version for {}.", field);
        continue;
      }

      // path() yields a missing node rather than null when "dependencies" is absent, so the loop
      // runs zero times and directs stays empty.
      Iterator<Map.Entry<String, JsonNode>> dependencyIterator = field.getValue().path("dependencies").fields();
      // One list per entry, stored under every specifier of the key in directByNameSpecifier, so
      // all of them share this same list.
      List<String> directs = new ArrayList<>();
      while (dependencyIterator.hasNext()) {
        Map.Entry<String, JsonNode> dependency = dependencyIterator.next();

        final String dependencyPackageId = NpmManifestFileReader.removeQuotes(dependency.getKey().trim());

        if (!dependency.getValue().isTextual()) {
          log.debug("Unable to determine the dependency specifier for {}.", dependency);
          continue;
        }

        final String dependencySpecifier = NpmManifestFileReader.removeQuotes(dependency.getValue().asText().trim());

        if (StringUtils.isAnyBlank(dependencyPackageId, dependencySpecifier)) {
          log.debug("Unable to determine the dependency packageId and/or specifier for {}.", dependency);
          continue;
        }

        // Stored as "id@specifier", e.g. "lodash" with "^4.17.0" becomes "lodash@^4.17.0".
        directs.add(dependencyPackageId + "@" + dependencySpecifier);
      }

      // Created only after the entry passes every check, so a skipped entry adds nothing to any
      // collection, while an unusable dependency request only drops that request.
      NpmDependency npmDependency = new NpmDependency(packageId, version);
      dependencies.add(npmDependency);

      // Every specifier in the key maps to the same NpmDependency; one that cannot be processed is
      // skipped without affecting the others, and a key already in a map is replaced by this
      // entry.
      for (final String nameSpecifier : nameSpecifiers) {
        final String processedNameSpecifier = processNameSpecifier(nameSpecifier.trim());
        if (processedNameSpecifier == null) {
          log.debug("Unable to process the package name and specifier {}.", nameSpecifier);
          continue;
        }
        npmDependencyByNameSpecifier.put(processedNameSpecifier, npmDependency);
        directByNameSpecifier.put(processedNameSpecifier, directs);
      }
    }

    // get the specifiers added to the dependency, the same dependency may appear under multiple keys
    npmDependencyByNameSpecifier.forEach((key, value) -> value.specifiers.add(key.substring(key.lastIndexOf("@") + 1)));
  }

  /**
   * @return the packageId followed by '@' and a processed specifier, or null if it cannot be determined.
   */
  private String processNameSpecifier(final String nameSpecifier) {
    // search from index 1 so the leading '@' of a scoped package name is skipped
    int packageIdVersionSeparatorIndex = nameSpecifier.indexOf('@', 1);

    // Rejects a specifier with no '@' after its first character, or one ending in '@', such as
    // "lodash@", which has nothing after the separator.
    if (packageIdVersionSeparatorIndex == -1 || packageIdVersionSeparatorIndex == nameSpecifier.length()-1) {
      log.debug("Unable to determine the packageId and/or specifier for {}.", nameSpecifier);
      return null;
    }

    final String name = nameSpecifier.substring(0, packageIdVersionSeparatorIndex);
    String specifier = nameSpecifier.substring(packageIdVersionSeparatorIndex + 1);
    // Everything up to and including the first ':' is dropped, so "npm:^7.0.0" becomes "^7.0.0"; a
    // specifier without ':' is kept as is.
    int colonIndex = specifier.indexOf(':');
    if (colonIndex > -1) {
      specifier = specifier.substring(colonIndex + 1);
    }
    // Everything from the first '#' on is dropped, e.g. "1.0.0#abc" becomes "1.0.0".
    int hashIndex = specifier.indexOf('#');
    if (hashIndex > -1) {
      specifier = specifier.substring(0, specifier.indexOf('#'));
    }

    // Stripping can leave nothing; "pkg@npm:" gives an empty specifier, so null is returned.
    if (StringUtils.isAnyBlank(name, specifier)) {
      log.debug("Unable to determine the packageId and/or specifier for {}.", nameSpecifier);
      return null;
    }

    // E.g. "@babel/core@npm:^7.0.0" returns "@babel/core@^7.0.0".
    return name + "@" + specifier;
  }
}
