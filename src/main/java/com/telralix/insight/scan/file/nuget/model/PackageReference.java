/*
 * Holds the Include, Version, IncludeAssets and ExcludeAssets attribute strings of one .csproj
 * PackageReference; each getter returns its stored string unchanged, or null if it was never set.
 */
package com.telralix.insight.scan.file.nuget.model;

/**
 * {@code <PackageReference Include="id" Version="1.0"/>} of a .csproj file.
 */
public class PackageReference
{
  private String include;

  private String version;

  private String includeAssets;

  private String excludeAssets;

  public String getInclude() {
    return include;
  }

  public String getVersion() {
    return version;
  }

  public String getIncludeAssets() {
    return includeAssets;
  }

  public String getExcludeAssets() {
    return excludeAssets;
  }
}
