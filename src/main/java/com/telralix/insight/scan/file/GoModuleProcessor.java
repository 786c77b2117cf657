/*
 * Reads the file's text, passes it to the GoFileReader given for the file's format, and turns each
 * returned pair of module path and version into a golang component in the shared map, skipping
 * modules the visitor excludes.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.Map;

import org.cyclonedx.model.Component;

/**
 * Go files (go.sum, go.list, Gopkg.lock): each pinned module once as a Go package.
 */
public class GoModuleProcessor
    extends ComponentManifestProcessor
{
  private final GoFileReader reader;

  public GoModuleProcessor(final FileVisitor fileVisitor, final GoFileReader reader) {
    super(fileVisitor, "Go");
    this.reader = reader;
  }

  @Override
  void readComponents(final TFile file, final Map<String, Component> components) throws Exception {
    for (String[] module : reader.read(readText(file))) {
      // Gopkg.lock projects without a name come back with a null path; they cannot be named, so
      // they are skipped.
      if (module[0] == null) {
        continue;
      }
      if (!fileVisitor.includeResourceName(module[0])) {
        log.debug("Not including Go module '{}'.", module[0]);
        continue;
      }
      String[] path = splitPath(module[0]);
      addComponent(components, "golang", path[0], path[1], module[1]);
    }
  }
}
