package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * Root element of a .csproj file.
 */
public class Project
{
  private List<ItemGroup> itemGroups;

  /**
   * Returns the list of item groups as held, without copying.
   */
  public List<ItemGroup> getItemGroups() {
    return itemGroups;
  }
}
