package com.telralix.insight.scan.file;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * alpine.txt: the installed apk packages as {@code apk info -v} ({@code musl-1.2.4-r2}) or {@code apk list -I}
 * ({@code musl-1.2.4-r2 x86_64 {musl} (MIT) [installed]}) print them.
 */
public class AlpineProcessor
    extends LineManifestProcessor
{
  private static final Pattern PACKAGE = Pattern.compile("(?<name>.+)-(?<version>[0-9][^-\\s]*-r[0-9]+)");

  public AlpineProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "Alpine");
  }

  @Override
  String packageName(final String line) {
    // Only the first word counts, so both formats reduce to musl-1.2.4-r2; the greedy name keeps
    // hyphens, so py3-foo-1.2-r0 gives py3-foo. No match gives null.
    Matcher matcher = PACKAGE.matcher(line.split("\\s+")[0]);
    return matcher.matches() ? matcher.group("name") : null;
  }
}
