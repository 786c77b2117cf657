package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Turns a {@code container:} scan target into the image reference that is sent as the item's content; the image
 * itself is resolved by the server. References are completed the way the container tools read them:
 * {@code container:alpine} gives {@code docker.io/library/alpine:latest}.
 */
public class ContainerFileProcessor {

  private static final String PREFIX = "container:";

  private static final String DEFAULT_REGISTRY = "docker.io";

  /**
   * [registry/]repository[:tag][@digest], with lower-case repository path components.
   */
  private static final Pattern REFERENCE = Pattern.compile(
      "(?:(?<registry>[a-zA-Z0-9.-]+(?::[0-9]+)?|localhost)/)?"
          + "(?<repository>[a-z0-9]+(?:[._-]+[a-z0-9]+)*(?:/[a-z0-9]+(?:[._-]+[a-z0-9]+)*)*)"
          + "(?::(?<tag>[\\w][\\w.-]{0,127}))?(?:@(?<digest>[a-z0-9]+:[a-fA-F0-9]{32,}))?");

  private final Logger log;

  public ContainerFileProcessor(final Logger log, final ScanSession scanSession) {
    this.log = log;
  }

  /**
   * The completed image reference, or null when the path names no valid image reference.
   */
  public String process(final TFile file) {
    String path = file.getPath();
    if (!path.startsWith(PREFIX)) {
      return null;
    }
    // Leading slashes are ignored, so container:/alpine and container:alpine name the same image.
    String reference = path.substring(PREFIX.length()).replaceFirst("^/+", "").trim();
    Matcher matcher = REFERENCE.matcher(reference);
    if (reference.isEmpty() || !matcher.matches()) {
      log.warn("Not a container image reference: {}", reference);
      return null;
    }
    String registry = matcher.group("registry");
    String repository = matcher.group("repository");
    // A first component without a dot, a port or "localhost" is part of the repository, not a registry.
    if (registry != null && !registry.contains(".") && !registry.contains(":") && !"localhost".equals(registry)) {
      // The registry group allows upper case but repository components must be lower-case. For
      // example, myorg/app gives docker.io/myorg/app:latest.
      repository = registry.toLowerCase(Locale.ROOT) + "/" + repository;
      registry = null;
    }
    if (registry == null) {
      registry = DEFAULT_REGISTRY;
      // Only a single-component name on the default registry gets library/; a named registry keeps
      // the path as written.
      if (!repository.contains("/")) {
        repository = "library/" + repository;
      }
    }
    StringBuilder result = new StringBuilder(registry).append('/').append(repository);
    String tag = matcher.group("tag");
    String digest = matcher.group("digest");
    // A digest alone pins the image, so latest is added only when neither a tag nor a digest is
    // given. alpine@sha256:... keeps no tag.
    if (tag != null || digest == null) {
      result.append(':').append(tag == null ? "latest" : tag);
    }
    if (digest != null) {
      result.append('@').append(digest);
    }
    return result.toString();
  }
}
