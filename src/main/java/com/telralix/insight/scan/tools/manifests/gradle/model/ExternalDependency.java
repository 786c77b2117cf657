/*
 * Describes one external module dependency of a build file: its coordinates, version, classifier,
 * extension, declaring configuration and call path. Its position in the file comes from
 * LocationAware. Group, name, configuration and call path setters return this so they can be
 * chained, while the version, classifier and extension setters return nothing.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A module dependency of a build file ({@code group:name:version[:classifier][@extension]}).
 */
public class ExternalDependency
    extends LocationAware
{
  /**
   * Set once in the constructor; storing it does not register the dependency with the model.
   */
  private final BuildModel model;

  private String group;

  private String name;

  /**
   * Null until setVersion is called; the effective version string then comes from Version.
   */
  private Version version;

  private String classifier;

  private String extension;

  private String configurationName;

  private String callPath;

  public ExternalDependency(final BuildModel model) {
    this.model = model;
  }

  public ExternalDependency setGroup(final String group) {
    this.group = group;
    return this;
  }

  public ExternalDependency setName(final String name) {
    this.name = name;
    return this;
  }

  public ExternalDependency setConfigurationName(final String configurationName) {
    this.configurationName = configurationName;
    return this;
  }

  public ExternalDependency setCallPath(final String callPath) {
    this.callPath = callPath;
    return this;
  }

  public void setVersion(final Version version) {
    this.version = version;
  }

  public Version getVersion() {
    return version;
  }

  public void setClassifier(final String classifier) {
    this.classifier = classifier;
  }

  public void setExtension(final String extension) {
    this.extension = extension;
  }

  public String getGroup() {
    return group;
  }

  public String getName() {
    return name;
  }

  public String getClassifier() {
    return classifier;
  }

  public String getExtension() {
    return extension;
  }

  public String getConfigurationName() {
    return configurationName;
  }
}
