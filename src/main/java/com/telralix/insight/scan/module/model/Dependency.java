package com.telralix.insight.scan.module.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A dependency of a module, direct or transitive, with the dependencies it brings in.
 */
public class Dependency
{
  private String pathname;

  private String id;

  private boolean direct;

  /**
   * Transitive dependencies of this one, forming a tree. Starts empty and is filled through the
   * list that getDependencies returns.
   */
  private List<Dependency> dependencies = new ArrayList<>();

  /**
   * Leaves id null and direct false.
   */
  public Dependency() {
  }

  public Dependency(final String id, final boolean direct) {
    this.id = id;
    this.direct = direct;
  }

  public String getId() {
    return id;
  }

  public boolean isDirect() {
    return direct;
  }

  public List<Dependency> getDependencies() {
    return dependencies;
  }
}
