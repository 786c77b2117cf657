package com.telralix.insight.scan.file;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * conanfile.py: the references of a {@code requires = ...} attribute (a string, tuple or list) and of
 * {@code self.requires("...")} calls; {@code build_requires} and {@code tool_requires} are left out.
 */
class ConanFilePyReader
    implements ConanFileReader
{
  /**
   * The lookbehind keeps build_requires, tool_requires and other dotted names from matching. Group
   * 1 holds an assigned value and group 2 the argument of a self.requires call.
   */
  private static final Pattern REQUIRES = Pattern.compile(
      "(?<![\\w.])requires\\s*=\\s*(\\([^)]*\\)|\\[[^]]*]|\"[^\"]*\"|'[^']*')|self\\.requires\\(\\s*(\"[^\"]*\"|'[^']*')");

  private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"|'([^']*)'");

  @Override
  public List<String> read(final String text) {
    List<String> references = new ArrayList<>();
    String code = text.replaceAll("(?m)#.*$", "");
    Matcher matcher = REQUIRES.matcher(code);
    while (matcher.find()) {
      String value = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
      // A tuple or list yields each quoted element in turn; a plain string yields itself.
      Matcher quoted = QUOTED.matcher(value);
      while (quoted.find()) {
        references.add(quoted.group(1) != null ? quoted.group(1) : quoted.group(2));
      }
    }
    return references;
  }
}
