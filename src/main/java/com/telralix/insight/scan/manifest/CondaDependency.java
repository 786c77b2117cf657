package com.telralix.insight.scan.manifest;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A conda package, read from an explicit spec URL or from a {@code name=version} line.
 */
public class CondaDependency
{
  /**
   * Package file names are {@code name-version-build.tar.bz2} or {@code name-version-build.conda}; the name itself may
   * hold hyphens, version and build may not.
   */
  private static final Pattern FILE_NAME = Pattern.compile("(?<name>.+)-(?<version>[^-]+)-(?<build>[^-]+)\\.(?<type>tar\\.bz2|conda)");

  private final String name;

  private final String version;

  private final String channel;

  private final String subdir;

  private final String build;

  private final String type;

  private CondaDependency(final String name, final String version, final String channel, final String subdir,
                          final String build, final String type)
  {
    this.name = name;
    this.version = version;
    this.channel = channel;
    this.subdir = subdir;
    this.build = build;
    this.type = type;
  }

  /**
   * Reads a line such as {@code https://conda.anaconda.org/conda-forge/linux-64/numpy-1.21.0-py39h_0.tar.bz2#md5}:
   * channel {@code conda-forge}, subdir {@code linux-64}. Returns null when the line is no such URL.
   */
  public static CondaDependency fromUrl(final String line) {
    // A null line, a bad URI or anything else thrown ends in null.
    try {
      String path = new URI(line.trim()).getPath();
      if (path == null) {
        return null;
      }
      // Leading slashes are dropped so the first segment is the channel: "/conda-forge/linux-64/f"
      // splits into three.
      String[] segments = path.replaceAll("^/+", "").split("/");
      if (segments.length < 3) {
        return null;
      }
      // The name is greedy, so "python-dateutil-2.8.2-py_0.conda" gives name "python-dateutil",
      // version "2.8.2", build "py_0".
      Matcher matcher = FILE_NAME.matcher(segments[segments.length - 1]);
      if (!matcher.matches()) {
        return null;
      }
      // The channel is every segment before the subdir, so "/pkgs/main/linux-64/x" gives
      // "pkgs/main". A query or "#md5" fragment is not part of getPath.
      String channel = String.join("/", java.util.Arrays.copyOfRange(segments, 0, segments.length - 2));
      return new CondaDependency(matcher.group("name"), matcher.group("version"), channel,
          segments[segments.length - 2], matcher.group("build"), matcher.group("type"));
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Reads {@code name=version}; returns null unless both parts are present and not blank.
   */
  public static CondaDependency fromString(final String nameEqualsVersion) {
    if (nameEqualsVersion == null) {
      return null;
    }
    // Limit -1 keeps a trailing empty part, so "numpy=" has a blank version and gives null;
    // "a=b=c" has three parts and also gives null.
    String[] parts = nameEqualsVersion.trim().split("=", -1);
    if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
      return null;
    }
    return new CondaDependency(parts[0].trim(), parts[1].trim(), null, null, null, null);
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getChannel() {
    return channel;
  }

  public String getSubdir() {
    return subdir;
  }

  public String getBuild() {
    return build;
  }

  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    // The build shows only for packages read from a URL; those read from "name=version" have none.
    return name + "=" + version + (build == null ? "" : "=" + build);
  }
}
