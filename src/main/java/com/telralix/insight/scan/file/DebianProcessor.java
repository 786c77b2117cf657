package com.telralix.insight.scan.file;

/**
 * debian-packages.txt: the installed packages as {@code dpkg -l} ({@code ii  libc6:amd64  2.31-13  amd64  ...},
 * header lines and packages not installed are left out) or {@code dpkg-query -W} ({@code libc6 2.31-13}) print them.
 */
public class DebianProcessor
    extends LineManifestProcessor
{
  public DebianProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "Debian");
  }

  @Override
  String packageName(final String line) {
    String[] tokens = line.split("\\s+");
    int nameIndex = 0;
    // A first token of two or three letters is read as a dpkg -l status column, such as ii or rc.
    if (tokens.length > 2 && tokens[0].matches("[a-z][a-zA-Z]{1,2}")) {
      // a dpkg -l status column: the second letter tells the package is installed
      if (tokens[0].charAt(1) != 'i') {
        return null;
      }
      nameIndex = 1;
    }
    // The next token must look like a Debian version, optionally with an epoch, which leaves
    // header lines out.
    if (tokens.length < nameIndex + 2 || !tokens[nameIndex + 1].matches("([0-9]+:)?[0-9][A-Za-z0-9.+~:-]*")) {
      return null;
    }
    // Drops the architecture: libc6:amd64 gives libc6.
    return tokens[nameIndex].split(":")[0];
  }
}
