package com.telralix.insight.scan.file.nuget.model;

/**
 * {@code <COMReference Include="Name">} of a .csproj file, with its VersionMajor and VersionMinor elements.
 */
public class COMReference
{
  private String include;

  private String versionMajor;

  private String versionMinor;

  public String getInclude() {
    return include;
  }

  /**
   * {@code major.minor}; null when the major version is missing.
   */
  public String getVersion() {
    if (versionMajor == null || versionMajor.isBlank()) {
      return null;
    }
    // A missing or blank minor becomes "0", so major "2" alone gives "2.0". Both parts are
    // trimmed.
    return versionMajor.trim() + "." + (versionMinor == null || versionMinor.isBlank() ? "0" : versionMinor.trim());
  }
}
