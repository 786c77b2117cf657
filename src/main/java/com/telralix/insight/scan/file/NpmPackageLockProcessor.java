/*
 * Turns an npm lockfile into a CycloneDX-serialized dependency list and, when the module's name,
 * version and direct dependencies are known, a ModuleScanRequest describing the dependency graph.
 * process reads through the NpmManifestFileReader, removes cyclic dependencies, drops entries the
 * visitor excludes by name, then serializes the result and derives the graph from the same
 * filtered tree. The graph is built depth-first. Each direct dependency starts a chain below a
 * synthetic root, and each requirement is resolved by searching the chain from the nearest
 * ancestor upwards.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;
import com.telralix.insight.scan.model.ItemContentType;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class NpmPackageLockProcessor {

  private final FileVisitor fileVisitor;
  private final NpmManifestFileReader npmManifestFileReader;
  private final Logger log;
  private final NpmDependencies.NpmDependenciesCyloneDxBomSerializer serializer;

  public NpmPackageLockProcessor(
      final FileVisitor fileVisitor, final NpmManifestFileReader npmManifestFileReader) {
    this.fileVisitor = fileVisitor;
    // Reuses the visitor's logger, so this processor's output appears alongside the visitor's.
    this.log = fileVisitor.log;
    this.npmManifestFileReader = npmManifestFileReader;
    this.serializer = new NpmDependencies.NpmDependenciesCyloneDxBomSerializer();
  }

  public ManifestProcessResult process(final TFile file) {
    log.debug("Processing npm file: {}", file.getAbsolutePath());

    ManifestProcessResult result = new ManifestProcessResult();
    NpmDependencies npmDependencies = npmManifestFileReader.read(file, fileVisitor);
     // An empty result object, with neither content nor scan request set, is returned for blank
     // files and files without dependencies.
     if(npmDependencies != null
        && npmDependencies.dependencies != null
        && !npmDependencies.dependencies.isEmpty()) {
      // Runs before name filtering, serialization and graph derivation, so all three see the same
      // tree.
      NpmDependencies.filterCylicDependencies(npmDependencies);
      // Filtering before serialization keeps excluded names out of both the serialized content and
      // the graph.
      filterSensitiveContent(npmDependencies.dependencies);
      result.content = serializer.serialize(npmDependencies);
      result.moduleScanRequest = deriveDependencyGraph(npmDependencies, file);
    }

    return result;
  }

  private ModuleScanRequest deriveDependencyGraph(
      final NpmDependencies npmDependencies, final TFile file) {
    ModuleScanRequest scanRequest = new ModuleScanRequest(fileVisitor.getScanSession());
    scanRequest.setBasedir(file.getParentFile());
    JavascriptPackageJsonProcessor packageJsonProcessor = new JavascriptPackageJsonProcessor();

    // The sibling package.json is read again here, separately from the read in
    // NpmManifestFileReader.
    JavascriptScannerResult packageJsonContents = packageJsonProcessor
        .readPackageJsonGivenSibling(file, fileVisitor.shouldScanFile());
    boolean scanDevAndOptDependencies =
        NpmManifestFileReader.shouldScanDevAndOptDependencies(fileVisitor);
    Map<String, String> directDependencies =
        NpmManifestFileReader.getDirectDependencies(
            packageJsonContents, scanDevAndOptDependencies);

    // No graph is produced without module coordinates or without at least one declared direct
    // dependency.
    if (StringUtils.isAnyBlank(npmDependencies.name, npmDependencies.version)
        || directDependencies == null
        || directDependencies.isEmpty()) {
      return null;
    }
    String purl = getPurl(npmDependencies.name, npmDependencies.version);
    scanRequest.setModule(purl, ItemContentType.NPM_FILE.format, file);
    addDependencies(scanRequest, directDependencies, npmDependencies);
    return scanRequest;
  }

  private void addDependencies(
      final ModuleScanRequest request,
      final Map<String, String> directDependencies,
      final NpmDependencies npmDependencies) {
    // Direct entries are chosen with the same matching rule the reader used for filtering.
    Set<NpmDependency> directs =
        npmDependencies.dependencies.stream()
            .filter(
                npmDependency ->
                    directDependencies.entrySet().stream()
                        .anyMatch(
                            directDependencyName ->
                                NpmManifestFileReader.npmDependencyMatchesDirectDependency(
                                    npmDependency, directDependencyName)))
            .collect(Collectors.toSet());
    // The synthetic root holds every top-level entry as a child, so a requirement not found in
    // nearer ancestors can still resolve against the top level.
    NpmDependency root = new NpmDependency(npmDependencies.name, npmDependencies.version);
    root.dependencies.addAll(npmDependencies.dependencies);
    for (NpmDependency dependency : directs) {
      String id = getPurl(dependency.packageId, dependency.version);
      // An entry whose coordinates can't form a package URL is skipped together with its whole
      // subtree.
      if (id == null) {
        continue;
      }
      List<NpmDependency> dependencyChain = new ArrayList<>();
      dependencyChain.add(root);
      dependencyChain.add(dependency);
      List<String> childIds = addChildDependencies(request, dependencyChain);
      // The true flag marks a direct dependency; its children were registered during the recursive
      // walk above.
      request.addDependency(id, true, childIds);
    }
  }

  private List<String> addChildDependencies(
      final ModuleScanRequest request, final List<NpmDependency> dependencyChain) {
    // The last element of the chain is the node whose children are being collected.
    NpmDependency dependency = dependencyChain.get(dependencyChain.size() - 1);
    List<String> childIds = new ArrayList<>();

    // Children come from the declared requirements when present, otherwise from the nested dependencies
    if (!dependency.requires.isEmpty()) {
      for (Map.Entry<String, String> dep : dependency.requires.entrySet()) {
        // Example: a requirement {"debug": "^4.0.0"} resolves to the first debug entry satisfying
        // that range, searching the nearest ancestor's nested dependencies first.
        NpmDependency transitive =
            getTransitiveDependency(dependencyChain, new NpmDependency(dep.getKey(), dep.getValue()));

        // Requirements that no ancestor can satisfy are skipped without logging.
        if (transitive != null) {
          if (containsDependency(dependencyChain, transitive)) {
            transitive = copyWithoutChildren(transitive);
          }
          // Each child gets its own copy of the chain, so sibling branches never see each other's
          // entries.
          List<NpmDependency> childDependencyChain = new ArrayList<>(dependencyChain);
          childDependencyChain.add(transitive);
          addChildDependencyToModuleScanRequest(
              request, childDependencyChain, childIds, transitive);
        }
      }
    } else {
      // Without declared requirements, nested entries are walked directly, with no range matching.
      dependency.dependencies.forEach(
          d -> {
            NpmDependency transitive = d;
            if (containsDependency(dependencyChain, d)) {
              transitive = copyWithoutChildren(transitive);
            }
            List<NpmDependency> childDependencyChain = new ArrayList<>(dependencyChain);
            childDependencyChain.add(transitive);
            addChildDependencyToModuleScanRequest(request, childDependencyChain, childIds, transitive);
          });
    }
    return childIds;
  }

  // A dependency already in the chain is added without children so the recursion ends
  private boolean containsDependency(
      final List<NpmDependency> dependencies, final NpmDependency dependency) {
    return dependencies.stream()
        .anyMatch(
            n -> n.packageId.equals(dependency.packageId) && n.version.equals(dependency.version));
  }

  /**
   * Copies only name, version and specifiers, leaving requires and nested dependencies behind.
   */
  private NpmDependency copyWithoutChildren(final NpmDependency npmDependency) {
    NpmDependency copy = new NpmDependency(npmDependency.packageId, npmDependency.version);
    copy.specifiers.addAll(npmDependency.specifiers);
    return copy;
  }

  private void addChildDependencyToModuleScanRequest(
      final ModuleScanRequest request,
      final List<NpmDependency> dependencyChain,
      final List<String> siblingIds,
      final NpmDependency dependency) {
    // An invalid coordinate leaves the entry out of the parent's child list and stops the walk
    // below it.
    String id = getPurl(dependency.packageId, dependency.version);
    if (id != null) {
      siblingIds.add(id);
      List<String> childIds = addChildDependencies(request,dependencyChain);
      // Children are registered before the node itself, and false marks the node as transitive.
      request.addDependency(id, false, childIds);
    }
  }

  private NpmDependency getTransitiveDependency(
      final List<NpmDependency> dependencyChain, final NpmDependency requiredDep) {
    NpmDependency dependency = null;
    for (int i = dependencyChain.size() - 1; i >= 0; i--) {
      // search from the nearest ancestor upwards for a dependency satisfying the requirement
      dependency =
          dependencyChain.get(i).dependencies.stream()
              .filter(d -> NpmManifestFileReader.matchesDependency(d, requiredDep))
              .findFirst()
              .orElse(null);
      if (dependency != null) {
        break;
      }
    }
    // Null when no ancestor in the chain holds a matching entry.
    return dependency;
  }

  /**
   * Builds a canonical package URL of the npm file type; malformed coordinates yield null, and
   * callers skip those entries.
   */
  private String getPurl(final String packageId, final String version) {
    try {
      return PackageURLBuilder.aPackageURL()
          .withType(ItemContentType.NPM_FILE.format)
          .withName(packageId)
          .withVersion(version)
          .build()
          .canonicalize();
    } catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the npm file", e);
      return null;
    }
  }

  /**
   * Recurses into nested dependencies, so exclusion applies at every depth and an excluded entry
   * takes its whole subtree with it.
   */
  private void filterSensitiveContent(final Set<NpmDependency> npmDependencies) {
    Iterator<NpmDependency> iterator = npmDependencies.iterator();
    while (iterator.hasNext()) {
      NpmDependency npmDependency = iterator.next();
      if (!fileVisitor.includeResourceName(npmDependency.packageId)) {
        log.debug("Not including npm dependency '{}'", npmDependency.packageId);
        iterator.remove();
      } else {
        if (!npmDependency.dependencies.isEmpty()) {
          filterSensitiveContent(npmDependency.dependencies);
        }
      }
    }
  }
}
