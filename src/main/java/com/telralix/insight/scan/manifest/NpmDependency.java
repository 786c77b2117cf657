package com.telralix.insight.scan.manifest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One npm package of a lockfile: equal when package id and version are equal, so a package reached by several
 * routes is one node.
 */
public class NpmDependency
{
  public String packageId;

  public String version;

  /**
   * Insertion-ordered; a package added twice is kept once.
   */
  public Set<NpmDependency> dependencies = new LinkedHashSet<>();

  public Map<String, String> requires = new LinkedHashMap<>();

  public Set<String> specifiers = new LinkedHashSet<>();

  public NpmDependency(final String packageId, final String version) {
    this.packageId = packageId;
    this.version = version;
  }

  /**
   * Only packageId and version count; dependencies, requires and specifiers are ignored. Changing
   * either field while the object sits in a set breaks lookups.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof NpmDependency)) {
      return false;
    }
    NpmDependency that = (NpmDependency) o;
    return Objects.equals(packageId, that.packageId) && Objects.equals(version, that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(packageId, version);
  }

  @Override
  public String toString() {
    return packageId + "@" + version;
  }
}
