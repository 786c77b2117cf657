package com.telralix.insight.scan.module.model;

/**
 * A file a module produces or holds.
 */
public class Artifact
{
  private String pathname;

  private String id;

  private boolean monitored;

  public String getPathname() {
    return pathname;
  }

  public void setPathname(final String pathname) {
    this.pathname = pathname;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public boolean isMonitored() {
    return monitored;
  }

  public void setMonitored(final boolean monitored) {
    this.monitored = monitored;
  }
}
