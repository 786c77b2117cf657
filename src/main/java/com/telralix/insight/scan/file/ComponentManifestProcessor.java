package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * Common part of the processors whose manifests pin exact package versions: the packages become a CycloneDX BOM,
 * each package once, in file order, without the names that may not be included.
 */
abstract class ComponentManifestProcessor {

  protected final FileVisitor fileVisitor;

  protected final Logger log;

  private final String kind;

  ComponentManifestProcessor(final FileVisitor fileVisitor, final String kind) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
    this.kind = kind;
  }

  /**
   * The BOM XML, or null when the file names no package. Read and parse failures are rethrown unchecked.
   */
  public String process(final TFile file) {
    log.debug("Processing {} file: {}", kind, file.getAbsolutePath());
    try {
      Map<String, Component> components = new LinkedHashMap<>();
      readComponents(file, components);
      // Null, not an empty BOM, when no package was kept.
      if (components.isEmpty()) {
        return null;
      }
      return SbomUtils.createSbomXmlString(new ArrayList<>(components.values()));
    }
    catch (Exception e) {
      // Wraps checked and unchecked failures alike, keeping the message.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Adds a component for each package of the file through {@link #addComponent}.
   */
  abstract void readComponents(TFile file, Map<String, Component> components) throws Exception;

  String readText(final TFile file) {
    return new FileScannerResultProcessor(log).process(file);
  }

  /**
   * Adds the package unless a coordinate is blank, the name or namespace may not be included, or the coordinates
   * make no package URL.
   */
  void addComponent(final Map<String, Component> components, final String type, final String namespace,
                    final String name, final String version)
  {
    // Blank coordinates are skipped before any package URL is built.
    if (StringUtils.isAnyBlank(name, version)) {
      log.debug("Skipping {} package without name or version: {} {}", kind, name, version);
      return;
    }
    // Both the name and the namespace must be allowed; a null namespace is not checked.
    if (!fileVisitor.includeResourceName(name) || namespace != null && !fileVisitor.includeResourceName(namespace)) {
      log.debug("Not including {} package '{}'.", kind, name);
      return;
    }
    Component component = SbomUtils.createComponent(type, namespace, name, version);
    if (component == null) {
      log.debug("Invalid coordinates found in the {} file: {} {}", kind, name, version);
      return;
    }
    // Keyed by purl, so the first of duplicate packages wins and file order is kept.
    components.putIfAbsent(component.getPurl(), component);
  }

  /**
   * {@code a/b/c} gives namespace {@code a/b} and name {@code c}; a path without a slash has no namespace.
   */
  static String[] splitPath(final String path) {
    int slash = path.lastIndexOf('/');
    // Returns {namespace, name}; a leading slash gives an empty namespace, so /c gives {"", c}.
    return slash < 0 ? new String[]{null, path} : new String[]{path.substring(0, slash), path.substring(slash + 1)};
  }
}
