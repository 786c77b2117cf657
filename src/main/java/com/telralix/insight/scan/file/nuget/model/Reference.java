package com.telralix.insight.scan.file.nuget.model;

/**
 * {@code <Reference Include="Name, Version=1.2.3.4, Culture=neutral, PublicKeyToken=..."/>} of a .csproj file.
 */
public class Reference
{
  private String include;

  /**
   * The assembly name: the part of Include before the first comma.
   */
  public String getName() {
    if (include == null) {
      return null;
    }
    // split always yields at least one element, so an Include without a comma comes back whole,
    // only trimmed.
    return include.split(",")[0].trim();
  }

  /**
   * The value of the Version part of Include, or null if it has none.
   */
  public String getVersion() {
    if (include == null) {
      return null;
    }
    String[] parts = include.split(",");
    // Starts at 1 because part 0 is the name. The key matches without regard to case, and the
    // limit of 2 keeps any further "=" inside the value.
    for (int i = 1; i < parts.length; i++) {
      String[] keyValue = parts[i].split("=", 2);
      if (keyValue.length == 2 && "Version".equalsIgnoreCase(keyValue[0].trim())) {
        return keyValue[1].trim();
      }
    }
    return null;
  }
}
