/*
 * Collects what is read from one Gradle build file: the file, which configuration extends which,
 * the compile-scope configurations, property assignments and external dependencies. Each add
 * method appends to its collection. Each getter returns the live collection, not a copy, so a
 * caller sees later additions and its own changes reach the model.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the visitors read from a Gradle build file: configurations, dependencies and properties.
 */
public class BuildModel
{
  private File buildFile;

  /**
   * Configuration name to the configurations it extends from.
   */
  private final Map<String, List<String>> configurationMap = new LinkedHashMap<>();

  /**
   * Keeps insertion order and drops duplicates, so adding a configuration twice leaves it in its
   * first position.
   */
  private final Set<String> compileScopeConfigurations = new LinkedHashSet<>();

  private final List<Property> properties = new ArrayList<>();

  private final List<ExternalDependency> dependencies = new ArrayList<>();

  public void setBuildFile(final File buildFile) {
    this.buildFile = buildFile;
  }

  public void addConfigurationMapping(final String configuration, final String extendsFrom) {
    // The list for a configuration is created on first use. For example, adding (implementation,
    // compile) and then (implementation, api) gives implementation -> [compile, api], and repeated
    // pairs are kept.
    configurationMap.computeIfAbsent(configuration, key -> new ArrayList<>()).add(extendsFrom);
  }

  public Map<String, List<String>> getConfigurationMap() {
    return configurationMap;
  }

  public void addCompileScopeConfiguration(final String configuration) {
    compileScopeConfigurations.add(configuration);
  }

  public Set<String> getCompileScopeConfigurations() {
    return compileScopeConfigurations;
  }

  public void addProperty(final Property property) {
    properties.add(property);
  }

  public List<Property> getProperties() {
    return properties;
  }

  /**
   * Creating an ExternalDependency with this model does not add it; only this call does.
   */
  public void addDependency(final ExternalDependency dependency) {
    dependencies.add(dependency);
  }

  public List<ExternalDependency> getDependencies() {
    return dependencies;
  }
}
