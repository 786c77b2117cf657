/*
 * Checks the three outcomes a selector can return. An exclude pattern beats a matching include. A
 * path that matches no include is NOT_INCLUDED. A compound of a package-based and a regex-based
 * proprietary selector excludes a matching name at the root, under folders, or by substring.
 */
package com.telralix.insight.scan.archive;

import com.telralix.insight.scan.archive.Selector.Selection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SelectorTest
{
  @Test
  void excludeWinsAndIncludesLeaveOthersOut() {
    Selector dirs = new PathSelector("", "**/.*");
    assertEquals(Selection.EXCLUDED, dirs.isSelected(".git"));
    assertEquals(Selection.EXCLUDED, dirs.isSelected("lib/a.jar/.cache"));
    assertEquals(Selection.SELECTED, dirs.isSelected("lib/a.jar/META-INF"));

    // Several include patterns are given as one comma-separated string.
    Selector files = new PathSelector("**/*.jar, **/*.zip", "**/test/**");
    assertEquals(Selection.SELECTED, files.isSelected("lib/a.jar"));
    assertEquals(Selection.NOT_INCLUDED, files.isSelected("lib/a.txt"));
    assertEquals(Selection.EXCLUDED, files.isSelected("src/test/b.zip"));
  }

  @Test
  void proprietaryPackagesOrRegexesHideANameInsideOrOutsideArchives() {
    Selector hidden = new CompoundSelector("proprietaryPackages",
        PathSelector.forProprietaryPackages("com.acme.*"), RegexSelector.forProprietaryRegexes("secret"));
    assertEquals(Selection.EXCLUDED, hidden.isSelected("com/acme/Tool.class"));
    assertEquals(Selection.EXCLUDED, hidden.isSelected("target/classes/com/acme/Tool.class"));
    assertEquals(Selection.EXCLUDED, hidden.isSelected("lib/secret-sauce.jar"));
    // "org/acme" fails the "com.acme.*" package pattern and contains no "secret", so neither part
    // of the compound excludes it.
    assertEquals(Selection.SELECTED, hidden.isSelected("org/acme/Tool.class"));
  }
}
