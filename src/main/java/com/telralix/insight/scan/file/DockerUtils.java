package com.telralix.insight.scan.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Recognises the layout of a saved container image ({@code docker save}): a manifest.json beside
 * an oci-layout or repositories file.
 */
public class DockerUtils
{
  static final String MANIFEST_JSON = "manifest.json";

  public static boolean isDockerImage(final List<File> children) {
    boolean manifest = false;
    boolean layout = false;
    for (File child : children) {
      String name = child.getName();
      manifest |= MANIFEST_JSON.equals(name);
      layout |= "oci-layout".equals(name) || "repositories".equals(name);
    }
    // manifest.json alone is not enough; it must sit beside oci-layout or repositories.
    return manifest && layout;
  }

  /**
   * @return the children by name, manifest.json first
   */
  public static List<File> sortChildren(final List<File> children) {
    List<File> sorted = new ArrayList<>(children);
    // false sorts before true, so manifest.json comes first, followed by the rest by name.
    sorted.sort(Comparator.comparing((File f) -> !MANIFEST_JSON.equals(f.getName())).thenComparing(File::getName));
    return sorted;
  }
}
