package com.telralix.insight.scan.file;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * requirements.txt: the requirement lines, each without comments, hashes and line continuations; option lines
 * ({@code -r}, {@code -e}, {@code --index-url}, which may hold credentials) and URL lines are left out.
 */
public class PythonRequirementsProcessor
    extends LineManifestProcessor
{
  /**
   * A name, optional extras, then an operator, a direct reference (@), an environment marker (;)
   * or the end; "requests[security] >= 2.0" gives "requests".
   */
  private static final Pattern REQUIREMENT =
      Pattern.compile("(?<name>[A-Za-z0-9][A-Za-z0-9._-]*)\\s*(\\[[^]]*])?\\s*(===|==|~=|!=|>=|<=|>|<|@|;|$).*");

  public PythonRequirementsProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "Python requirements");
  }

  @Override
  String clean(final String line) {
    String result = line;
    // Only a '#' preceded by a space starts a comment, so a '#' inside a token is kept.
    int comment = result.indexOf(" #");
    if (comment >= 0) {
      result = result.substring(0, comment);
    }
    // Per-requirement options such as --hash follow the requirement after a space and are cut off
    // with everything after them.
    int option = result.indexOf(" --");
    if (option >= 0) {
      result = result.substring(0, option);
    }
    result = result.trim();
    // Only the backslash is dropped; the continued line is read as a line of its own.
    if (result.endsWith("\\")) {
      result = result.substring(0, result.length() - 1).trim();
    }
    return result;
  }

  @Override
  String packageName(final String line) {
    if (line.startsWith("-") || line.contains("://")) {
      return null;
    }
    Matcher matcher = REQUIREMENT.matcher(line);
    return matcher.matches() ? matcher.group("name") : null;
  }
}
