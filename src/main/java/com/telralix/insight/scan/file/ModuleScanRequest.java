package com.telralix.insight.scan.file;

import com.telralix.insight.scan.module.model.Dependency;
import com.telralix.insight.scan.module.model.Module;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A module (dependency graph) scan to run for a manifest: the module's id, format and manifest file, and each
 * dependency with the ids of its children.
 */
public class ModuleScanRequest {

  private final ScanSession scanSession;

  private File basedir;

  private String moduleId;

  private String format;

  private TFile moduleFile;

  /**
   * By id, in the order they were added; a dependency added twice keeps its first entry and is direct if either
   * entry was.
   */
  private final Map<String, Dependency> dependencies = new LinkedHashMap<>();

  /**
   * The child ids of each dependency, in the order added and without duplicates.
   */
  private final Map<String, List<String>> childIds = new LinkedHashMap<>();

  public ModuleScanRequest(final ScanSession scanSession) {
    this.scanSession = scanSession;
  }

  public void setBasedir(final File basedir) {
    this.basedir = basedir;
  }

  public void setModule(final String purl, final String format, final TFile file) {
    this.moduleId = purl;
    this.format = format;
    this.moduleFile = file;
  }

  public void addDependency(final String id, final boolean direct, final List<String> childIds) {
    Dependency known = dependencies.get(id);
    // Replaced only to raise an entry to direct. put on an existing key keeps its place in the
    // LinkedHashMap.
    if (known == null || (direct && !known.isDirect())) {
      dependencies.put(id, new Dependency(id, direct));
    }
    // Children accumulate across calls, and a repeated child id is added once.
    this.childIds.computeIfAbsent(id, key -> new ArrayList<>());
    for (String childId : childIds) {
      if (!this.childIds.get(id).contains(childId)) {
        this.childIds.get(id).add(childId);
      }
    }
  }

  public ScanSession getScanSession() {
    return scanSession;
  }

  public String getModuleId() {
    return moduleId;
  }

  /**
   * The module with its direct dependencies, each holding its children as nested dependencies (a child reached
   * again below itself is not expanded again).
   */
  public Module getModule() {
    Module module = new Module();
    module.setId(moduleId);
    module.setIdKind(format);
    if (moduleFile != null) {
      // TFile does not support toPath(); the paths are related as plain path names
      module.setPathname(basedir == null ? moduleFile.getPath()
          : Paths.get(basedir.getPath()).relativize(Paths.get(moduleFile.getPath())).toString());
    }
    // Only direct dependencies become roots. A dependency not reachable from any of them is left
    // out of the module.
    for (Dependency dependency : dependencies.values()) {
      if (dependency.isDirect()) {
        // A fresh path set per root, so a package reached from two roots is expanded under each.
        module.getDependencies().add(expand(dependency.getId(), true, new HashSet<>()));
      }
    }
    return module;
  }

  private Dependency expand(final String id, final boolean direct, final Set<String> path) {
    Dependency dependency = new Dependency(id, direct);
    // path holds the ids on the current branch. In a→b→a the second a stays a leaf.
    if (path.add(id)) {
      for (String childId : childIds.getOrDefault(id, List.of())) {
        dependency.getDependencies().add(expand(childId, false, path));
      }
      // Removed on the way back, so other branches may expand the same id again; only cycles are
      // cut.
      path.remove(id);
    }
    return dependency;
  }
}
