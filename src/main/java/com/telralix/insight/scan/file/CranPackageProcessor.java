package com.telralix.insight.scan.file;

/**
 * cran-installed.packages: the installed R packages with their versions, as R prints or writes the
 * {@code Package} and {@code Version} columns of {@code installed.packages()} (quoted or not, separated by blanks
 * or commas, the row name first when printed).
 */
public class CranPackageProcessor
    extends LineManifestProcessor
{
  public CranPackageProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "CRAN");
  }

  @Override
  String packageName(final String line) {
    String[] tokens = line.replace("\"", "").split("[\\s,]+");
    // The name is the token just before the first version-like token. For example, ggplot2 ggplot2
    // 3.4.0 gives ggplot2, whatever precedes it.
    for (int i = 1; i < tokens.length; i++) {
      if (tokens[i].matches("[0-9]+([.-][0-9]+)+") && tokens[i - 1].matches("[A-Za-z][A-Za-z0-9.]*")) {
        return tokens[i - 1];
      }
    }
    return null;
  }
}
