package com.telralix.insight.scan.archive;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.util.SelectorUtils;

/**
 * Selects paths by Ant-style patterns ({@code *}, {@code **}, {@code ?}), given as comma or space
 * separated lists. An exclude match wins; with no includes every other path is selected.
 */
public class PathSelector
    implements Selector
{
  private final List<String> includes;

  private final List<String> excludes;

  private final String name;

  public PathSelector(final String includes, final String excludes) {
    this(includes, excludes, null);
  }

  public PathSelector(final String includes, final String excludes, final String name) {
    this.includes = split(includes);
    this.excludes = split(excludes);
    this.name = name;
  }

  /**
   * Hides the resources of the given Java packages (e.g. {@code com.acme, org.example.*}) wherever
   * they sit in a path.
   */
  public static Selector forProprietaryPackages(final String packages) {
    StringBuilder excludes = new StringBuilder();
    for (String pkg : split(packages)) {
      String path = pkg.replaceAll("\\.\\*+$", "").replace('.', '/');
      excludes.append("**/").append(path).append("/**,");
    }
    return new PathSelector("", excludes.toString(), "proprietaryPackages");
  }

  private static List<String> split(final String patterns) {
    List<String> result = new ArrayList<>();
    if (patterns != null) {
      // Null, empty or blank input gives no patterns; an empty piece left by a leading comma is
      // skipped below.
      for (String pattern : patterns.trim().split("[,\\s]+")) {
        if (!pattern.isEmpty()) {
          result.add(pattern);
        }
      }
    }
    return result;
  }

  @Override
  public Selection isSelected(final String path) {
    // Excludes are checked before includes, so an exclude always wins.
    for (String exclude : excludes) {
      // Case-sensitive, with '/' as the only separator.
      if (SelectorUtils.matchPath(exclude, path, "/", true)) {
        return Selection.EXCLUDED;
      }
    }
    if (includes.isEmpty()) {
      return Selection.SELECTED;
    }
    for (String include : includes) {
      if (SelectorUtils.matchPath(include, path, "/", true)) {
        return Selection.SELECTED;
      }
    }
    return Selection.NOT_INCLUDED;
  }

  @Override
  public String getName() {
    return name;
  }
}
