package com.telralix.insight.scan.file;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * yum-packages.txt: the installed rpm packages as {@code yum list installed} ({@code bash.x86_64  4.2.46-34.el7
 * @base}) or {@code rpm -qa} ({@code bash-4.2.46-34.el7.x86_64}) print them.
 */
public class YumPackageProcessor
    extends LineManifestProcessor
{
  private static final Pattern NEVRA = Pattern.compile("(?<name>.+)-(?<version>[0-9][^-]*)-(?<release>[^-]+)\\.(?<arch>[^.-]+)");

  private static final Pattern VERSION = Pattern.compile("([0-9]+:)?[0-9][^\\s]*");

  public YumPackageProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "Yum");
  }

  @Override
  String packageName(final String line) {
    // Two or more tokens is the yum list form. A second token that is not a version, with an
    // optional epoch such as "1:", yields null; for example, the header line "Installed Packages"
    // yields null.
    String[] tokens = line.split("\\s+");
    if (tokens.length >= 2) {
      if (!VERSION.matcher(tokens[1]).matches()) {
        return null;
      }
      // Drops the arch after the last dot, so "bash.x86_64" gives "bash". A token with no dot, or
      // only a leading dot, is returned whole.
      int arch = tokens[0].lastIndexOf('.');
      return arch > 0 ? tokens[0].substring(0, arch) : tokens[0];
    }
    // A single token is the rpm -qa form. The greedy name runs up to the last
    // "-digit...-release.arch", so "bash-4.2.46-34.el7.x86_64" gives "bash".
    Matcher matcher = NEVRA.matcher(tokens[0]);
    return matcher.matches() ? matcher.group("name") : null;
  }
}
