/*
 * Parses a poetry.lock file as TOML through Jackson and passes the name and version of each
 * element of its package array to addComponent, with the type pypi and no namespace; a file
 * without a package array adds nothing.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import de.schlichtherle.truezip.file.TFile;

import java.util.Map;

import org.cyclonedx.model.Component;

/**
 * poetry.lock: every locked {@code [[package]]} as a PyPI package.
 */
public class PoetryLockProcessor
    extends ComponentManifestProcessor
{
  public PoetryLockProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "poetry.lock");
  }

  @Override
  void readComponents(final TFile file, final Map<String, Component> components) throws Exception {
    JsonNode lock = new TomlMapper().readTree(readText(file));
    for (JsonNode pythonPackage : lock.path("package")) {
      // asText(null) turns a missing name or version into null rather than an empty string.
      addComponent(components, "pypi", null, pythonPackage.path("name").asText(null),
          pythonPackage.path("version").asText(null));
    }
  }
}
