package com.telralix.insight.scan.model;

/**
 * Identifier of an artifact found in a scanned item, e.g. the Maven coordinates of a jar.
 */
public class ArtifactId
{
  private String kind;

  private String id;

  /**
   * For reading a scan file.
   */
  private ArtifactId() {
  }

  public ArtifactId(final String kind, final String id) {
    this.kind = kind;
    this.id = id;
  }

  /**
   * Maven id in the form {@code groupId:artifactId:version}.
   */
  public static ArtifactId maven(final String groupId, final String artifactId, final String version) {
    // Example: ("org.example", "lib", "1.0") gives "org.example:lib:1.0"; a null part prints as
    // "null".
    return new ArtifactId("maven", groupId + ':' + artifactId + ':' + version);
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }
}
