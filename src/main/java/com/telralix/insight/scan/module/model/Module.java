package com.telralix.insight.scan.module.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A module found by a scan (e.g. an npm project), with its artifacts and its dependency graph.
 */
public class Module
{
  public static final String FORMAT_VERSION = "1";

  /**
   * Every instance takes the current constant when it is built. No setter in this class changes
   * it.
   */
  private String formatVersion = FORMAT_VERSION;

  private String pathname;

  private String id;

  private String idKind;

  private String parentId;

  private List<Artifact> artifacts = new ArrayList<>();

  private List<Dependency> dependencies = new ArrayList<>();

  public void setPathname(final String pathname) {
    this.pathname = pathname;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public void setIdKind(final String idKind) {
    this.idKind = idKind;
  }

  /**
   * Returns the live list, so callers add dependencies to it directly.
   */
  public List<Dependency> getDependencies() {
    return dependencies;
  }
}
