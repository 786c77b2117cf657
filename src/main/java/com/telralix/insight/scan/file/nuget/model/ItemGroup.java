package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * An ItemGroup of a .csproj file with its three kinds of references.
 */
public class ItemGroup
{
  private List<PackageReference> packageReferences;

  private List<Reference> references;

  private List<COMReference> comReferences;

  /**
   * The three getters return the lists as held, with no copy made. Each list covers one kind of
   * reference.
   */
  public List<PackageReference> getPackageReferences() {
    return packageReferences;
  }

  public List<Reference> getReferences() {
    return references;
  }

  public List<COMReference> getComReferences() {
    return comReferences;
  }
}
