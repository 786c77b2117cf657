package com.telralix.insight.scan.file;

/**
 * drupal-components.csv: one Drupal project a row, its machine name first and its version in a later column
 * (e.g. {@code views_bulk_operations,8.x-3.13} or {@code "token","1.11.0"}); a header row is left out.
 */
public class DrupalProcessor
    extends LineManifestProcessor
{
  public DrupalProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "Drupal");
  }

  @Override
  String packageName(final String line) {
    String[] fields = line.replace("\"", "").split(",");
    // split always gives at least one field, even for an empty line.
    String name = fields[0].trim();
    for (int i = 1; i < fields.length; i++) {
      // Accepts versions such as 8.x-3.13 and 1.11.0. A header row fails because none of its
      // fields looks like a version.
      if (fields[i].trim().matches("[0-9]+(\\.x)?[-.][0-9A-Za-z.+-]*") && name.matches("[A-Za-z0-9_]+")) {
        return name;
      }
    }
    return null;
  }
}
