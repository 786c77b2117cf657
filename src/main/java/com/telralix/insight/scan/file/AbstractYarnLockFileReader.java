package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common part of the yarn lockfile readers: a subclass parses the entries into maps keyed by
 * {@code name@specifier}; this class links each entry to the entries its dependencies resolve to and narrows the
 * result to the direct dependencies of the sibling package.json, as for npm lockfiles past version 1.
 */
abstract class AbstractYarnLockFileReader
    implements NpmManifestFileReader
{
  /**
   * Fills {@code npmDependencyByNameSpecifier} (every {@code name@specifier} of an entry to its package),
   * {@code directByNameSpecifier} (the same keys to the {@code name@specifier} of the entry's own dependencies) and
   * {@code dependencies} (every package once).
   */
  abstract void parseDependencyData(
      Map<String, NpmDependency> npmDependencyByNameSpecifier,
      Map<String, List<String>> directByNameSpecifier,
      Set<NpmDependency> dependencies);

  @Override
  public NpmDependencies read(final TFile file, final FileVisitor fileVisitor) {
    final Map<String, NpmDependency> npmDependencyByNameSpecifier = new LinkedHashMap<>();
    final Map<String, List<String>> directByNameSpecifier = new LinkedHashMap<>();
    final Set<NpmDependency> dependencies = new LinkedHashSet<>();
    parseDependencyData(npmDependencyByNameSpecifier, directByNameSpecifier, dependencies);

    directByNameSpecifier.forEach((nameSpecifier, directs) -> {
      NpmDependency parent = npmDependencyByNameSpecifier.get(nameSpecifier);
      for (String direct : directs) {
        NpmDependency child = npmDependencyByNameSpecifier.get(direct);
        if (child == null) {
          // A dependency written with a protocol, as in name@npm:^1.0.0, is looked up again in its
          // stripped form.
          child = npmDependencyByNameSpecifier.get(stripProtocol(direct));
        }
        // A self-reference is skipped, so a package never lists itself; an entry with no package
        // of its own links nothing.
        if (child != null && parent != null && !child.equals(parent)) {
          parent.dependencies.add(child);
        }
        else if (child == null) {
          log.debug("No lock entry for {}", direct);
        }
      }
    });
    // No packages gives null, not an empty result.
    if (dependencies.isEmpty()) {
      return null;
    }
    return createNpmDependenciesFilteredByPackageJson(file, fileVisitor, dependencies);
  }

  /**
   * {@code name@npm:^1.0.0#hash} gives {@code name@^1.0.0}: the protocol and any hash part are dropped from the
   * specifier.
   */
  static String stripProtocol(final String nameSpecifier) {
    // Searching from index 1 skips the '@' of a scoped name: @scope/pkg@npm:1.0 splits after
    // @scope/pkg.
    int separator = nameSpecifier.indexOf('@', 1);
    if (separator < 0) {
      return nameSpecifier;
    }
    String specifier = nameSpecifier.substring(separator + 1);
    int colon = specifier.indexOf(':');
    // Only the part after the first colon is kept, so npm:^1.0.0 gives ^1.0.0.
    if (colon > -1) {
      specifier = specifier.substring(colon + 1);
    }
    int hash = specifier.indexOf('#');
    if (hash > -1) {
      specifier = specifier.substring(0, hash);
    }
    return nameSpecifier.substring(0, separator) + "@" + specifier;
  }
}
