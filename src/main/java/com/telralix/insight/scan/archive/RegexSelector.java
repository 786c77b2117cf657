/*
 * Excludes a path when any of its patterns is found anywhere in it, not only when one matches it
 * whole. The factory compiles the patterns once, and isSelected tries them in order.
 */
package com.telralix.insight.scan.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Excludes paths in which one of its regular expressions is found.
 */
public class RegexSelector
    implements Selector
{
  private final List<Pattern> patterns;

  private final String name;

  private RegexSelector(final List<Pattern> patterns, final String name) {
    this.patterns = patterns;
    this.name = name;
  }

  /**
   * @param regexes comma separated regular expressions of proprietary paths
   */
  public static Selector forProprietaryRegexes(final String regexes) {
    List<Pattern> patterns = new ArrayList<>();
    for (String regex : regexes.split(",")) {
      // Pieces are trimmed and blank ones skipped, so " a ,,b" gives patterns a and b. An empty
      // string gives no patterns, and then every path is selected.
      if (!regex.trim().isEmpty()) {
        patterns.add(Pattern.compile(regex.trim()));
      }
    }
    return new RegexSelector(patterns, "proprietaryRegexes");
  }

  @Override
  public Selection isSelected(final String path) {
    for (Pattern pattern : patterns) {
      if (pattern.matcher(path).find()) {
        return Selection.EXCLUDED;
      }
    }
    return Selection.SELECTED;
  }

  @Override
  public String getName() {
    return name;
  }
}
