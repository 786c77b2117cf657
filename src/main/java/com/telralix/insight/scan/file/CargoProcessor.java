package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import de.schlichtherle.truezip.file.TFile;

import java.util.Map;

import org.cyclonedx.model.Component;

/**
 * Cargo.lock: every {@code [[package]]} that comes from a registry or repository ({@code source}); the crates of
 * the project itself have no source and are left out.
 */
public class CargoProcessor
    extends ComponentManifestProcessor
{
  public CargoProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "Cargo.lock");
  }

  @Override
  void readComponents(final TFile file, final Map<String, Component> components) throws Exception {
    JsonNode lock = new TomlMapper().readTree(readText(file));
    for (JsonNode crate : lock.path("package")) {
      // The project's own crates have no source; a null source counts as none too.
      if (crate.hasNonNull("source")) {
        // asText(null) passes a missing name or version as null, which addComponent then skips.
        addComponent(components, "cargo", null, crate.path("name").asText(null), crate.path("version").asText(null));
      }
    }
  }
}
