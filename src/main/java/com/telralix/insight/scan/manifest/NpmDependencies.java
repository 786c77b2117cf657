/*
 * Reads npm package-lock JSON into a graph of NpmDependency nodes under a root name and version,
 * writes that graph back as nested lockfile-style JSON, and converts it to and from CycloneDX 1.3
 * XML. The JSON deserializer reads the nested "dependencies" tree for lockfile version 1 or older
 * and the flat, path-keyed "packages" map otherwise. The packages route shares one node per name
 * and version, so its graph can hold shared nodes and cycles. Cycle pruning and flattening work on
 * that graph in place, and each writer has its own guard against revisiting nodes. The BOM round
 * trip keeps only a flat list of components and loses the nesting.
 */
package com.telralix.insight.scan.manifest;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyclonedx.Version;
import org.cyclonedx.generators.BomGeneratorFactory;
import org.cyclonedx.generators.xml.BomXmlGenerator;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Metadata;
import org.cyclonedx.parsers.BomParserFactory;
import org.cyclonedx.parsers.Parser;

public final class NpmDependencies
{
  private static final String NAME_FIELD = "name";

  private static final String VERSION_FIELD = "version";

  private static final String DEPENDENCIES_FIELD = "dependencies";

  private static final String DEV_FIELD = "dev";
  
  private static final String OPTIONAL_FIELD = "optional";
  
  private static final String DEV_OPTIONAL_FIELD = "devOptional";

  private static final String REQUIRES_FIELD = "requires";
  
  private static final String PACKAGES_FIELD = "packages";
  
  private static final String LOCKFILE_VERSION_FIELD = "lockfileVersion";
  
  private static final String PEER_DEPENDENCIES_FIELD = "peerDependencies";
  
  private static final String PEER_DEPENDENCIES_META_FIELD = "peerDependenciesMeta";
  
  /**
   * Root project name from the lockfile's top-level "name", or null when absent; the BOM writer
   * uses it as the metadata component name.
   */
  public String name;

  public String version;

  /**
   * Top-level entries. For lockfile version 1 these are the root's direct children in the nested
   * tree; for later versions they are every kept package from "packages", each with its children
   * already linked.
   */
  public Set<NpmDependency> dependencies = new LinkedHashSet<>();
  
  /**
   * Set by the JSON deserializer, which uses 1 when the field is missing; neither serializer
   * writes it, and the BOM deserializer leaves it null.
   */
  public Integer lockfileVersion;
  
  /**
   * Prunes cycles in place across the root's whole dependency set.
   */
  public static void filterCylicDependencies(final NpmDependencies npmDependencies) {
    NpmDependencies.filterCylicDependencies(npmDependencies.dependencies);
  }

  /**
   * Each top-level node starts with an empty path set, so a node already seen under an earlier
   * root does not count as a cycle under a later one.
   */
  public static void filterCylicDependencies(final Set<NpmDependency> npmDependencies) {
    for (final NpmDependency npmDependency : npmDependencies) {
      removeCyclicDependencies(new HashSet<>(), npmDependency);
    }
  }

  /**
   * Depth-first walk where processed holds the nodes on the current path, not every node visited.
   * It returns true when npmDependency is already on that path, which tells the caller to cut the
   * edge. Example A -> B -> A: starting from A, processed grows to {A, B}. B's child A fails to
   * add and returns true, so B swaps that child for a new A built from packageId and version. A
   * then drops B from the path.
   */
  public static boolean removeCyclicDependencies(final Set<NpmDependency> processed , final NpmDependency npmDependency) {
    if (!processed.add(npmDependency)) {
      return true;
    }
    // Iterates over a copy because the loop removes and adds children of the very set being
    // walked, which would break that set's own iterator.
    for (final NpmDependency child: new LinkedHashSet<>(npmDependency.dependencies)) {
      if (removeCyclicDependencies(processed, child)) {
        // The replacement is built only from packageId and version and is not handed the original
        // child's dependencies, so the walk ends at this edge.
        final NpmDependency childCopy = new NpmDependency(child.packageId, child.version);
        npmDependency.dependencies.remove(child);
        npmDependency.dependencies.add(childCopy);
        continue;
      }
      // Only children that were not already on the path are popped here. A child that returned
      // true is an ancestor and must stay in processed until its own frame finishes.
      processed.remove(child);
    }
    return false;
  }

  /**
   * Cycles are pruned first because flattening recurses into every child and would not end on a
   * cyclic graph.
   */
  public static List<NpmDependency> getFlattenedDependencies(final Set<NpmDependency> dependencies) {
    filterCylicDependencies(dependencies);
    return getFlattenedDependenciesWithoutCylic(dependencies);
  }

  /**
   * Lists the given level first, then appends each child's flattened subtree. The recursion goes
   * back through getFlattenedDependencies, so each subtree is pruned again. Example: roots {A, C}
   * with A -> B give [A, C, B]. A node reachable by several paths appears once per path, since the
   * result is a list.
   */
  public static List<NpmDependency> getFlattenedDependenciesWithoutCylic(final Set<NpmDependency> dependencies) {
    final List<NpmDependency> result = new ArrayList<>(dependencies);
    for (final NpmDependency dependency : dependencies) {
      if (!dependency.dependencies.isEmpty()) {
        result.addAll(getFlattenedDependencies(dependency.dependencies));
      }
    }
    return result;
  }

  /**
   * Builds NpmDependencies from parsed package-lock JSON. The flag decides whether entries marked
   * dev, devOptional or optional are kept.
   */
  public static class NpmDependenciesDeserializer
  {
    /**
     * json must be an object, or getAsJsonObject throws. A missing lockfileVersion is read as 1,
     * so lockfiles without the field take the nested "dependencies" route, while version 2 and
     * above read "packages" instead.
     */
    public NpmDependencies deserialize(final JsonElement json, final boolean scanDevAndOptDependencies) {
      final NpmDependencies npmDependencies = new NpmDependencies();
      final JsonElement nameElement = json.getAsJsonObject().get(NAME_FIELD);
      if (nameElement != null) {
        npmDependencies.name = nameElement.getAsString();
      }
      final JsonElement versionElement = json.getAsJsonObject().get(VERSION_FIELD);
      if (versionElement != null) {
        npmDependencies.version = versionElement.getAsString();
      }
      final JsonElement lockfileVersionElement = json.getAsJsonObject().get(LOCKFILE_VERSION_FIELD);
      final int lockfileVersion = lockfileVersionElement == null ? 1 : lockfileVersionElement.getAsInt();
      npmDependencies.lockfileVersion = lockfileVersion;
      if (lockfileVersion <= 1) {
        final JsonElement dependenciesElement = json.getAsJsonObject().get(DEPENDENCIES_FIELD);
        if (dependenciesElement != null) {
          npmDependencies.dependencies = deserializeDependencies(dependenciesElement, scanDevAndOptDependencies);
        }
      } else {
        final JsonElement packagesElement = json.getAsJsonObject().get(PACKAGES_FIELD);
        if (packagesElement != null) {
          npmDependencies.dependencies = deserializePackages(packagesElement, scanDevAndOptDependencies);
        }
      }
      return npmDependencies;
    }

    /**
     * Maps each required package name to its value. Every value must be a JSON primitive, since
     * getAsString is called on it.
     */
    private Map<String, String> deserializeRequires(final JsonElement requiresElement) {
      final Map<String, String> requires = new HashMap<>();
      final JsonObject requiresObject = requiresElement.getAsJsonObject();
      for (final Map.Entry<String, JsonElement> require : requiresObject.entrySet()) {
          requires.put(require.getKey(), require.getValue().getAsString());
      }
      return requires;
    }

    /**
     * True when any one of dev, devOptional or optional is present and true; absent flags count as
     * false.
     */
    private boolean isOptionalOrDevDependency(final JsonObject packageObject) {
      if (packageObject.get(DEV_FIELD) != null && packageObject.get(DEV_FIELD).getAsBoolean()) {
        return true;
      }
      if (packageObject.get(DEV_OPTIONAL_FIELD) != null && packageObject.get(DEV_OPTIONAL_FIELD).getAsBoolean()) {
        return true;
      }
      
      return packageObject.get(OPTIONAL_FIELD) != null && packageObject.get(OPTIONAL_FIELD).getAsBoolean();
    }
    
    /**
     * Walks the flat "packages" map in key order, skipping the empty key (the root project entry)
     * and entries without a usable version. allNpmDependencies keys nodes by "id@version". A
     * package named as a child before its own entry is reached therefore becomes the same instance
     * that later receives its children, and this sharing is what lets cycles appear.
     */
    private Set<NpmDependency> deserializePackages(final JsonElement packagesElement, final boolean scanDevAndOptDependencies) {
      final Map<String, NpmDependency> allNpmDependencies = new LinkedHashMap<>();
      final Set<NpmDependency> npmDependencies = new LinkedHashSet<>();
      final JsonObject packagesObject = packagesElement.getAsJsonObject();
      for (final String packagePath : packagesObject.keySet()) {
        if (packagePath != null && !packagePath.isEmpty()) {
          final JsonObject packageObject = packagesObject.get(packagePath).getAsJsonObject();
          if (!scanDevAndOptDependencies && isOptionalOrDevDependency(packageObject)) {
            continue;
          }
          final JsonElement versionElement = packageObject.get(VERSION_FIELD);
          // A JSON null version is treated like a missing one, and either drops the entry.
          final String version = versionElement != null && !(versionElement instanceof JsonNull) ? versionElement.getAsString() : null;
          if (version != null && !version.isEmpty()) {
            // Example: "node_modules/a/node_modules/@s/b" yields "@s/b".
            final String packageId = extractPackageIdFromPath(packagePath);
            final NpmDependency npmDependency = allNpmDependencies.computeIfAbsent(packageId + "@" + version, key -> new NpmDependency(packageId, version));
            final JsonElement childrenDependenciesElement = packageObject.get(DEPENDENCIES_FIELD);
            if (childrenDependenciesElement != null) {
                npmDependency.dependencies.addAll(
                    deserializePackagesDependencies(packagePath, packagesObject, childrenDependenciesElement, allNpmDependencies));
            }
            // Peer dependencies are linked like ordinary ones, after dropping those that
            // peerDependenciesMeta marks optional.
            final JsonElement childrenPeerDependenciesElement = packageObject.get(PEER_DEPENDENCIES_FIELD);
            if (childrenPeerDependenciesElement != null) {
              final JsonElement childrenPeerDependenciesMetaElement = packageObject.get(PEER_DEPENDENCIES_META_FIELD);
              JsonElement tmpChildrenPeerDependenciesObject = childrenPeerDependenciesElement; 
              if (childrenPeerDependenciesMetaElement != null) {
                tmpChildrenPeerDependenciesObject = filterOutOptionalPeerDependencies(childrenPeerDependenciesElement, childrenPeerDependenciesMetaElement);
              }
              npmDependency.dependencies.addAll(
                  deserializePackagesDependencies(packagePath, packagesObject, tmpChildrenPeerDependenciesObject, allNpmDependencies)
              );
            }
            // Each kept package is added at top level, not only the root's direct dependencies, so
            // this set already covers the whole lockfile.
            npmDependencies.add(npmDependency);
            }
          }
        }
      return npmDependencies;
    }

    /**
     * Returns a new object holding the peerDependencies entries whose names are not flagged
     * optional; the input objects are only read.
     */
    private JsonElement filterOutOptionalPeerDependencies(final JsonElement childrenPeerDependenciesElement,
        final JsonElement childrenPeerDependenciesMetaElement) {
      final Set<String> optionalChildrenPeerDependenciesElements = childrenPeerDependenciesMetaElement
        .getAsJsonObject()
        .entrySet()
        .stream()
        .filter(
            e -> {
              final JsonElement value = e.getValue();
              // Only an object meta entry with a primitive "optional" can mark a name optional;
              // any other shape keeps the peer dependency.
              if (value != null && value.isJsonObject()) {
                final JsonElement optional = value.getAsJsonObject().get("optional");
                if (optional != null && optional.isJsonPrimitive()) {
                  return optional.getAsBoolean();
                  
                } else {
                  return false;
                }
              }
              return false;
            }
        )
        .map(Map.Entry::getKey)
        .collect(Collectors.toSet());
      
      final JsonObject filteredChildrenPeerDependenciesElement = new JsonObject();
      childrenPeerDependenciesElement
        .getAsJsonObject()
        .entrySet()
        .stream()
        .filter(e -> !optionalChildrenPeerDependenciesElements.contains(e.getKey()))
          .forEach(e -> filteredChildrenPeerDependenciesElement.add(e.getKey(), e.getValue()));
      return filteredChildrenPeerDependenciesElement;
    }
   
    /**
     * Only the names in the dependencies object are used and their range values are ignored. The
     * concrete version comes from where the package sits relative to packagePath, and names that
     * cannot be resolved are dropped.
     */
    private Collection<NpmDependency> deserializePackagesDependencies(final String packagePath, final JsonObject packagesObject, final JsonElement packageDependenciesElement, final Map<String, NpmDependency> allNpmDependencies) {
      final Set<NpmDependency> npmDependencies = new LinkedHashSet<>();
      final JsonObject packagesDependenciesObject = packageDependenciesElement.getAsJsonObject();
      for (final String packageId : packagesDependenciesObject.keySet()) {
        final String version = extractVersion(packagePath, packagesObject, packageId);
        if (version == null) {
          continue;
        }
        // Reuses the shared node for this id and version, so the child links to the same instance
        // as the package's own entry.
        final NpmDependency npmDependency = allNpmDependencies.computeIfAbsent(packageId + "@" + version, key -> new NpmDependency(packageId, version));
        npmDependencies.add(npmDependency);
      }
      return npmDependencies;
    }
    
    /**
     * Tries the nearest node_modules folder first and walks outward to the top level. Example:
     * packagePath "node_modules/a/node_modules/b" and packageId "c" split into ["", "/a/", "/b"].
     * That gives "node_modules/a/node_modules/b/node_modules/c", then
     * "node_modules/a/node_modules/c", then "node_modules/c". The first key present with a version
     * wins; otherwise the result is null.
     */
    private String extractVersion(final String packagePath, final JsonObject packagesObject, final String packageId) {
      final List<String> packagePathSplit = Arrays.asList(packagePath.split("node_modules"));
      for (int i = packagePathSplit.size(); i>=1; i--) {
        //path prefix up to the i-th node_modules level
        String dependencyPackagePath = String.join("node_modules", packagePathSplit.subList(0, i));
        //build dependency path
        dependencyPackagePath = dependencyPackagePath + (dependencyPackagePath.endsWith("/") ? "" : "/") + "node_modules/" + packageId;
        //strip leading slash
        dependencyPackagePath = dependencyPackagePath.substring(dependencyPackagePath.startsWith("/") ? 1 : 0); 
        // Keys must match the lockfile paths exactly. Stripping the leading slash is what makes
        // the empty outermost prefix land on the top-level "node_modules/c" key instead of
        // "/node_modules/c".
        final JsonElement dependencyPackageObject = packagesObject.get(dependencyPackagePath);
        if (dependencyPackageObject != null && dependencyPackageObject.getAsJsonObject().get(VERSION_FIELD) != null) {
          return dependencyPackageObject.getAsJsonObject().get(VERSION_FIELD).getAsString();
        }
      }
      return null;
    }
 
    /**
     * Keeps everything after the last "node_modules/", so scoped names keep their scope; a path
     * with no such segment is returned whole.
     */
    private String extractPackageIdFromPath(final String packagePath) {
      final String nodeModulesWithForwardSlash = "node_modules/";
      final int index = packagePath.lastIndexOf(nodeModulesWithForwardSlash);
      if (index == -1) {
          return packagePath;
      }
      return packagePath.substring(index + nodeModulesWithForwardSlash.length());
    }
    
    /**
     * Handles the version 1 layout, where each nested "dependencies" object becomes the children
     * of its parent. Unlike the packages route, every entry gets a new node, so the result is a
     * tree, and requires are kept as name-to-value pairs.
     */
    private Set<NpmDependency> deserializeDependencies(final JsonElement dependenciesElement, final boolean scanDevAndOptDependencies) {
      final Set<NpmDependency> npmDependencies = new LinkedHashSet<>();
      final JsonObject dependenciesObject = dependenciesElement.getAsJsonObject();
      for (final String packageId : dependenciesObject.keySet()) {
        if (packageId != null && !packageId.isEmpty()) {
          final JsonObject packageObject = dependenciesObject.get(packageId).getAsJsonObject();
          if (!scanDevAndOptDependencies && isOptionalOrDevDependency(packageObject)) {
            continue;
          }
          final JsonElement versionElement = packageObject.get(VERSION_FIELD);
          final String version = versionElement != null && !(versionElement instanceof JsonNull) ? versionElement.getAsString() : null;
          if (version != null && !version.isEmpty()) {
            final NpmDependency npmDependency = new NpmDependency(packageId, version);
            final JsonElement requiresElement = packageObject.get(REQUIRES_FIELD);
            if (requiresElement != null) {
              npmDependency.requires.putAll(deserializeRequires(requiresElement));
            }
            final JsonElement childrenDependenciesElement = packageObject.get(DEPENDENCIES_FIELD);
            if (childrenDependenciesElement != null) {
              npmDependency.dependencies.addAll(deserializeDependencies(childrenDependenciesElement, scanDevAndOptDependencies));
            }
            npmDependencies.add(npmDependency);
          }
        }
      }
      return npmDependencies;
    }
  }

  /**
   * Writes the graph as nested JSON holding only versions and children. Because lockfileVersion is
   * not written, the deserializer reads this output back through the nested version 1 route.
   */
  public static class NpmDependenciesSerializer
  {
    public JsonElement serialize(final NpmDependencies src) {
      final JsonObject result = new JsonObject();
      if (src != null) {
        addElementIfNotNull(result, src.name, NAME_FIELD);
        addElementIfNotNull(result, src.version, VERSION_FIELD);
        // An empty dependency set leaves out the "dependencies" key entirely rather than writing
        // an empty object.
        if (!src.dependencies.isEmpty()) {
          final JsonObject packages = new JsonObject();
          for (final NpmDependency npmDependency : src.dependencies) {
            addPackage(new HashSet<>(), packages, npmDependency);
          }
          result.add(DEPENDENCIES_FIELD, packages);
        }
      }
      return result;
    }

    private void addElementIfNotNull(final JsonObject result, final String value, final String fieldName) {
      if (value != null) {
        result.add(fieldName, new JsonPrimitive(value));
      }
    }

    /**
     * processed is the ancestor path, and each child gets its own copy. A node is skipped only
     * when it already appears above itself, so the same package may still be written under several
     * parents. Entries are keyed by packageId, so a later sibling with the same id replaces an
     * earlier one at that level.
     */
    private void addPackage(final Set<NpmDependency> processed, final JsonObject packages, final NpmDependency npmDependency) {
      if (!processed.add(npmDependency)) {
        return;
      }
      final JsonObject packageObject = new JsonObject();
      packageObject.addProperty(VERSION_FIELD, npmDependency.version);
      if (!npmDependency.dependencies.isEmpty()) {
        final JsonObject childrenPackages = new JsonObject();
        for (final NpmDependency childNpmDependency : npmDependency.dependencies) {
          addPackage(new HashSet<>(processed), childrenPackages, childNpmDependency);
        }
        packageObject.add(DEPENDENCIES_FIELD, childrenPackages);
      }
      packages.add(npmDependency.packageId, packageObject);
    }
  }

  /**
   * Produces a CycloneDX 1.3 XML BOM with the project as the metadata application component and
   * each distinct npm package as a library component. The component list is flat and records no
   * dependency edges.
   */
  public static class NpmDependenciesCyloneDxBomSerializer
  {
    public String serialize(final NpmDependencies npmDependencies) {
      try {
        final Bom bom = new Bom();
        final Component rootComponent = new Component();
        rootComponent.setType(Component.Type.APPLICATION);
        rootComponent.setName(npmDependencies.name);
        rootComponent.setVersion(npmDependencies.version);
        final Metadata metadata = new Metadata();
        metadata.setTimestamp(null);
        metadata.setComponent(rootComponent);
        bom.setMetadata(metadata);

        // Keyed by canonical purl, so each package and version becomes one component, in
        // first-seen depth-first order.
        Map<String, Component> componentByPurl = new LinkedHashMap<>();
        for (final NpmDependency npmDependency : npmDependencies.dependencies) {
          populateComponentByPurl(componentByPurl, npmDependency);
        }
        componentByPurl.values().forEach(bom::addComponent);

        final BomXmlGenerator xmlGenerator = BomGeneratorFactory.createXml(Version.VERSION_13, bom);
        xmlGenerator.generate();
        return xmlGenerator.toXmlString();
      }
      catch (Exception e) {
        // Any failure, XML generation included, is rethrown unchecked with the same message and
        // the cause attached.
        throw new RuntimeException(e.getMessage(), e);
      }
    }

    /**
     * The purl goes into the map before the walk recurses into children, so a repeated or cyclic
     * node stops the walk, and graphs from the packages route need no pruning here. A node whose
     * purl cannot be built is skipped along with the subtree below it, unless those children are
     * reached by another path.
     */
    private void populateComponentByPurl(
        Map<String, Component> componentByPurl,
        NpmDependency npmDependency)
    {
      String purl = toPurl(npmDependency);
      if (purl == null) {
        return;
      }
      if (componentByPurl.containsKey(purl)) {
        return;
      }
      Component component = new Component();
      component.setType(Component.Type.LIBRARY);
      component.setName(npmDependency.packageId);
      component.setVersion(npmDependency.version);
      componentByPurl.put(purl, component);
      for (final NpmDependency child : npmDependency.dependencies) {
        populateComponentByPurl(componentByPurl, child);
      }
    }

    private String toPurl(NpmDependency npmDependency) {
      try {
        return PackageURLBuilder.aPackageURL()
            .withType("npm")
            .withName(npmDependency.packageId)
            .withVersion(npmDependency.version)
            .build()
            .canonicalize();
      }
      catch (MalformedPackageURLException e) {
        return null;
      }
    }
  }

  /**
   * Reads a CycloneDX BOM back into a root name and version plus a flat set with one dependency
   * per component. The result has no children and no lockfileVersion.
   */
  public static class NpmDependenciesCyloneDxBomDeserializer
  {
    public NpmDependencies deserialize(final String xml) {
      try {
        final byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        // The factory chooses the parser from the content itself rather than being told the
        // format.
        final Parser parser = BomParserFactory.createParser(bytes);
        final Bom bom = parser.parse(bytes);
        // Requires metadata with a component. If either is missing, the resulting
        // NullPointerException is rethrown as a RuntimeException.
        final Component rootComponent = bom.getMetadata().getComponent();
        final NpmDependencies npmDependencies = new NpmDependencies();
        npmDependencies.name = rootComponent.getName();
        npmDependencies.version = rootComponent.getVersion();
        // A BOM without a components list yields an empty dependency set rather than failing.
        if (bom.getComponents() != null) {
          for (org.cyclonedx.model.Component component : bom.getComponents()) {
            npmDependencies.dependencies.add(
                new NpmDependency(component.getName(), component.getVersion()));
          }
        }
        return npmDependencies;
      }
      catch (Exception e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
  }
}
