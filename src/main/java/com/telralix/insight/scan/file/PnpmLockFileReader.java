package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a pnpm-lock.yaml (lockfile versions 5 to 9). Package keys are {@code /name/1.0.0} (5),
 * {@code /name@1.0.0} (6) or {@code name@1.0.0} (9), each possibly followed by a peer suffix ({@code _peer@1} or
 * {@code (peer@1)}); the dependencies of a package sit on its entry, or in {@code snapshots} from version 9. The
 * direct dependencies come from the root importer ({@code importers: .:}, or the top level before version 6).
 */
class PnpmLockFileReader
    implements NpmManifestFileReader
{
  private static final List<String> DEPENDENCY_FIELDS = List.of("dependencies", "optionalDependencies");

  private static final List<String> DEV_DEPENDENCY_FIELDS = List.of("devDependencies");

  @Override
  public NpmDependencies read(final TFile file, final FileVisitor fileVisitor) {
    String content = readContent(file);
    // A blank file gives null, as does a lock without any package.
    if (StringUtils.isBlank(content)) {
      return null;
    }
    JsonNode lock;
    try {
      lock = new ObjectMapper(new YAMLFactory()).readTree(content);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    boolean scanDevAndOptDependencies = NpmManifestFileReader.shouldScanDevAndOptDependencies(fileVisitor);

    Map<String, NpmDependency> byKey = new LinkedHashMap<>();
    // A version 9 package appears in both packages and snapshots; putIfAbsent keeps one entry.
    for (String section : List.of("packages", "snapshots")) {
      Iterator<Map.Entry<String, JsonNode>> entries = lock.path(section).fields();
      while (entries.hasNext()) {
        Map.Entry<String, JsonNode> entry = entries.next();
        JsonNode value = entry.getValue();
        // A package left out here is also missing as a child and as a direct dependency, since
        // both resolve through byKey.
        if (!scanDevAndOptDependencies && (value.path("dev").asBoolean(false) || value.path("optional").asBoolean(false))) {
          continue;
        }
        NpmDependency dependency = toDependency(entry.getKey());
        if (dependency != null) {
          // Peer variants of one package strip to the same key and share one entry.
          byKey.putIfAbsent(dependency.toString(), dependency);
        }
      }
    }
    // second pass, once every package is known: link each package to its dependencies
    for (String section : List.of("packages", "snapshots")) {
      Iterator<Map.Entry<String, JsonNode>> entries = lock.path(section).fields();
      while (entries.hasNext()) {
        Map.Entry<String, JsonNode> entry = entries.next();
        // Variants merged into one entry gather the children of all of them.
        NpmDependency parsed = toDependency(entry.getKey());
        NpmDependency dependency = parsed == null ? null : byKey.get(parsed.toString());
        if (dependency != null) {
          // The dev dependencies of a package are never linked; only the fields in
          // DEPENDENCY_FIELDS are.
          linkChildren(dependency, entry.getValue(), DEPENDENCY_FIELDS, byKey);
        }
      }
    }

    // A lock with importers but no . entry gives a missing node, so no direct dependencies are
    // found.
    JsonNode importer = lock.has("importers") ? lock.path("importers").path(".") : lock;
    Set<NpmDependency> directs = new LinkedHashSet<>();
    List<String> fields = new java.util.ArrayList<>(DEPENDENCY_FIELDS);
    if (scanDevAndOptDependencies) {
      fields.addAll(DEV_DEPENDENCY_FIELDS);
    }
    for (String field : fields) {
      Iterator<Map.Entry<String, JsonNode>> entries = importer.path(field).fields();
      while (entries.hasNext()) {
        Map.Entry<String, JsonNode> entry = entries.next();
        JsonNode value = entry.getValue();
        // From version 6 an importer maps a name to {specifier, version}. Older ones map it to a
        // version string and keep specifiers in a top-level specifiers map.
        String reference = value.isObject() ? value.path("version").asText(null) : value.asText(null);
        NpmDependency direct = resolve(entry.getKey(), reference, byKey);
        if (direct != null) {
          String specifier = value.isObject() ? value.path("specifier").asText(null)
              : lock.path("specifiers").path(entry.getKey()).asText(null);
          if (specifier != null) {
            direct.specifiers.add(specifier);
          }
          directs.add(direct);
        }
      }
    }
    // Without any resolvable direct dependency, every known package is passed on in their place.
    Set<NpmDependency> dependencies = directs.isEmpty() ? new LinkedHashSet<>(byKey.values()) : directs;
    if (dependencies.isEmpty()) {
      return null;
    }
    return createNpmDependenciesFilteredByPackageJson(file, fileVisitor, dependencies, scanDevAndOptDependencies);
  }

  private void linkChildren(final NpmDependency dependency, final JsonNode entry, final List<String> fields,
                            final Map<String, NpmDependency> byKey)
  {
    for (String field : fields) {
      Iterator<Map.Entry<String, JsonNode>> children = entry.path(field).fields();
      while (children.hasNext()) {
        Map.Entry<String, JsonNode> child = children.next();
        NpmDependency resolved = resolve(child.getKey(), child.getValue().asText(null), byKey);
        // A package that lists itself is not linked to itself; longer cycles stay and are cut
        // later when expanded.
        if (resolved != null && !resolved.equals(dependency)) {
          dependency.dependencies.add(resolved);
          // Keyed by the name as written, which may be an alias, and mapped to the resolved
          // version.
          dependency.requires.put(child.getKey(), resolved.version);
        }
      }
    }
  }

  /**
   * The package a dependency reference points at: a plain version ({@code 1.0.0}, with a peer suffix), or a full
   * package key ({@code /other-name/1.0.0} for aliases); links to local folders resolve to nothing.
   */
  private NpmDependency resolve(final String name, final String reference, final Map<String, NpmDependency> byKey) {
    // link: and file: references point at local folders, not packages.
    if (StringUtils.isBlank(reference) || reference.startsWith("link:") || reference.startsWith("file:")) {
      return null;
    }
    if (reference.startsWith("/") || reference.indexOf('@', 1) > 0 && !reference.startsWith("(")) {
      NpmDependency aliased = toDependency(reference);
      // An alias key is used only when byKey knows it; otherwise the plain lookup below is tried.
      if (aliased != null && byKey.containsKey(aliased.toString())) {
        return byKey.get(aliased.toString());
      }
    }
    return byKey.get(name + "@" + stripPeerSuffix(reference));
  }

  /**
   * {@code /@scope/name/1.0.0_peer@2}, {@code /name@1.0.0(peer@2)} and {@code name@1.0.0} give the package name and
   * version; null when the key has no version.
   */
  static NpmDependency toDependency(final String key) {
    String stripped = stripPeerSuffix(StringUtils.removeStart(key, "/"));
    int separator = stripped.lastIndexOf('@');
    // An @ at index 0 starts a scope and cannot separate a version.
    if (separator <= 0) {
      // version 5 keys separate name and version with a slash
      separator = stripped.lastIndexOf('/');
      // In a scoped key the first slash belongs to the scope. /@babel/core/7.0.0 gives @babel/core
      // at 7.0.0, while @scope/name alone has no version.
      if (separator <= 0 || stripped.startsWith("@") && stripped.indexOf('/') == separator) {
        return null;
      }
    }
    String name = stripped.substring(0, separator);
    String version = stripped.substring(separator + 1);
    // A key ending in its separator has a blank version and gives null.
    return StringUtils.isAnyBlank(name, version) ? null : new NpmDependency(name, version);
  }

  /**
   * Drops a peer suffix: {@code 1.0.0(react@17.0.0)} (version 6 on) or {@code 1.0.0_react@17.0.0} (version 5, where
   * the underscore follows the version after the last slash).
   */
  private static String stripPeerSuffix(final String reference) {
    String result = reference;
    int parenthesis = result.indexOf('(');
    if (parenthesis > 0) {
      result = result.substring(0, parenthesis);
    }
    int segment = result.lastIndexOf('/') + 1;
    int underscore = result.indexOf('_', segment);
    if (underscore > segment && Character.isDigit(result.charAt(segment))) {
      result = result.substring(0, underscore);
    }
    return result;
  }
}
