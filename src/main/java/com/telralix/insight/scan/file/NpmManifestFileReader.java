/*
 * Reads an npm manifest or lockfile as UTF-8 text and deserializes it into an NpmDependencies
 * tree. For lockfiles whose version is neither null nor 1, it keeps only the entries that match
 * the direct dependencies declared in the sibling package.json. A licensed feature on the
 * visitor's scan session decides whether dev and optional dependencies count as direct. The static
 * helpers match a dependency either by its recorded specifiers or by testing its version against a
 * semver range, falling back to exact string equality when that test throws.
 * NpmPackageLockProcessor reuses these helpers to build its dependency graph.
 */
package com.telralix.insight.scan.file;

import com.google.gson.JsonParser;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.semver4j.Semver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method has a default or static body, so an implementer needs to supply nothing and can
 * override readContent or read where needed.
 */
interface NpmManifestFileReader {

  /**
   * Interface fields are implicitly public, static and final, so this one logger is shared by
   * every implementer and by the static helpers.
   */
  Logger log = LoggerFactory.getLogger(NpmManifestFileReader.class);

  /**
   * Loads the whole file into memory and rethrows IOException unchecked, so read and its callers
   * need no throws clause.
   */
  default String readContent(final TFile file) {
    try (InputStream inputStream = new TFileInputStream(file)) {
      return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  default NpmDependencies read(final TFile file, final FileVisitor fileVisitor) {
    String content = readContent(file);

    // A blank file yields null rather than an empty result; NpmPackageLockProcessor.process treats
    // that as having no dependencies.
    if (StringUtils.isBlank(content)) {
      return null;
    }

    // The flag is computed once here and passed to both the deserializer and the package.json
    // filter, so both agree on including dev and optional sections.
    boolean scanDevAndOptDependencies = shouldScanDevAndOptDependencies(fileVisitor);

    if (scanDevAndOptDependencies) {
      log.debug("NPM optional and development dependency scanning enabled");
    }

    NpmDependencies npmDependencies =
        new NpmDependencies.NpmDependenciesDeserializer()
            .deserialize(JsonParser.parseString(content), scanDevAndOptDependencies);

    // Lockfiles other than version 1 are narrowed to the direct dependencies of the sibling package.json
    if (npmDependencies.lockfileVersion == null || npmDependencies.lockfileVersion == 1) {
      // Version 1 lockfiles, and files without a lockfileVersion, are returned with every entry
      // kept.
      return npmDependencies;
    }
    NpmDependencies filteredNpmDependencies =
        createNpmDependenciesFilteredByPackageJson(
            file, fileVisitor, npmDependencies.dependencies, scanDevAndOptDependencies);

    // Name and version from package.json win; the lockfile's own values fill in only when no
    // sibling package.json supplied the pair.
    if (filteredNpmDependencies.name == null) {
      filteredNpmDependencies.name = npmDependencies.name;
    }
    if (filteredNpmDependencies.version == null) {
      filteredNpmDependencies.version = npmDependencies.version;
    }

    return filteredNpmDependencies;
  }


  /**
   * A null feature set counts as the feature being off, so dev and optional dependencies are then
   * excluded.
   */
  static boolean shouldScanDevAndOptDependencies(FileVisitor fileVisitor) {
        ScanSession scanSession = fileVisitor.getScanSession();

        if (scanSession.getLicensedFeatures() != null) {
          return scanSession.getLicensedFeatures().contains("scan-npm-dev-and-opt-dependencies");
        } else {
          return false;
        }
  }

  /**
   * Passing null lets the four-argument overload look up the flag from the scan session, but only
   * once a package.json has been found.
   */
  default NpmDependencies createNpmDependenciesFilteredByPackageJson(
      TFile file, FileVisitor fileVisitor, Set<NpmDependency> dependencies) {
    return createNpmDependenciesFilteredByPackageJson(file, fileVisitor, dependencies, null);
  }

  default NpmDependencies createNpmDependenciesFilteredByPackageJson(
      TFile file,
      FileVisitor fileVisitor,
      Set<NpmDependency> dependencies,
      Boolean scanDevAndOptDependencies) {
    NpmDependencies npmDependencies = new NpmDependencies();
    // Copies into a new LinkedHashSet so the removeIf below leaves the caller's set untouched and
    // the lockfile order is kept.
    npmDependencies.dependencies = new LinkedHashSet<>(dependencies);
    JavascriptPackageJsonProcessor javascriptPackageJsonProcessor =
        new JavascriptPackageJsonProcessor();
    JavascriptScannerResult packageJson =
        javascriptPackageJsonProcessor.readPackageJsonGivenSibling(file, fileVisitor.shouldScanFile());

    if (packageJson != null) {
      // Name and version are taken only as a pair; if either is missing, both stay null here.
      if (packageJson.getName() != null && packageJson.getVersion() != null) {
        npmDependencies.name = packageJson.getName().toString();
        npmDependencies.version = packageJson.getVersion().toString();
      }
      if (scanDevAndOptDependencies == null) {
        scanDevAndOptDependencies = shouldScanDevAndOptDependencies(fileVisitor);
      }
      Map<String, String> directDependencies =
          getDirectDependencies(packageJson, scanDevAndOptDependencies);

      if (directDependencies != null) {
        // Drops each entry that matches no declared dependency. Example: with {"lodash":
        // "^4.17.0"}, a lodash 4.17.21 entry without specifiers stays because 4.17.21 satisfies
        // ^4.17.0, while other packages are removed.
        npmDependencies.dependencies.removeIf(
            npmDependency ->
                directDependencies.entrySet().stream()
                    .noneMatch(
                        directDependency ->
                            npmDependencyMatchesDirectDependency(npmDependency, directDependency)));
      }
    }
    // When no sibling package.json was read, the copy comes back unfiltered with null name and
    // version.
    return npmDependencies;
  }

  /**
   * Returns null only when package.json is missing, or when it has no dependencies section and the
   * merged dev and optional entries are empty.
   */
  static Map<String, String> getDirectDependencies(
      JavascriptScannerResult packageJson, boolean scanDevAndOptDependencies) {
    Map<String, String> dependencies = new HashMap<>();
    if (packageJson == null) {
      return null;
    }
    if (scanDevAndOptDependencies) {
      if (packageJson.getDevDependencies() != null
          && packageJson.getDevDependencies() instanceof Map) {
        // The cast is unchecked: only values that are Maps are merged, and their entries are
        // assumed to be string pairs.
        dependencies.putAll((Map<String, String>) packageJson.getDevDependencies());
      }
      if (packageJson.getOptionalDependencies() != null
          && packageJson.getOptionalDependencies() instanceof Map) {
        dependencies.putAll((Map<String, String>) packageJson.getOptionalDependencies());
      }
    }
    if (packageJson.getDependencies() != null && packageJson.getDependencies() instanceof Map) {
      // Merged last, so a package listed in several sections keeps the range from the regular
      // dependencies. A present but empty section yields an empty map, and with that map the
      // removeIf filter above drops every entry.
      dependencies.putAll((Map<String, String>) packageJson.getDependencies());
      return dependencies;
    }
    return dependencies.isEmpty() ? null : dependencies;
  }

  static boolean npmDependencyMatchesDirectDependency(
      NpmDependency npmDependency, Map.Entry<String, String> directDependency) {
    // Without specifiers, the lockfile version must satisfy the declared range. With specifiers,
    // the declared range must appear verbatim among them, so "^1.2.0" matches only if that exact
    // string was recorded.
    if (npmDependency.specifiers.isEmpty()) {
      return matchesDependency(
          npmDependency, new NpmDependency(directDependency.getKey(), directDependency.getValue()));
    } else {
      return npmDependency.packageId.equals(directDependency.getKey())
          && npmDependency.specifiers.contains(directDependency.getValue());
    }
  }

  static boolean matchesDependency(NpmDependency dependency, NpmDependency requiredDep) {
    // Any blank coordinate on either side means no match.
    if (StringUtils.isAnyBlank(
        dependency.packageId, dependency.version, requiredDep.packageId, requiredDep.version)) {
      return false;
    }
    if (!dependency.packageId.equals(requiredDep.packageId)) {
      return false;
    }

    try {
      // Semver failures are logged below and fall through to exact string comparison, so an
      // unparseable version matches only an identical range string.
      return satisfies(dependency.version, requiredDep.version);

    } catch (Exception e) {
      log.debug(
          "Unable to check semantic version for {}:{} and range {}",
          dependency.packageId,
          dependency.version,
          requiredDep.version,
          e);
    }

    return dependency.version.equals(requiredDep.version);
  }

  static String removeQuotes(String input) {
    return input.replaceAll("['\"]", "");
  }

  /**
   * Parses the target version and tests it against the range; exceptions from either step
   * propagate to matchesDependency, which catches them.
   */
  static boolean satisfies(String targetVersion, String versionRange) {
    Semver semNPM = new Semver(targetVersion);
    return semNPM.satisfies(versionRange);
  }
}
