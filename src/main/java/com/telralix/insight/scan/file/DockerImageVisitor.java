package com.telralix.insight.scan.file;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Visitor of a saved container image. It knows the image's layer blobs (the "Layers" of its
 * manifest.json), which {@link FileWalker} unpacks and walks as directories, and hands their
 * content to a {@link DockerImageFileVisitor}.
 */
class DockerImageVisitor
    extends FileVisitor
{
  /**
   * Layer paths as manifest.json lists them. The set is shared by every visitor below one image.
   */
  final Collection<String> dockerLayers;

  DockerImageVisitor(final FileVisitor delegate, final List<File> children) {
    super(delegate);
    this.dockerLayers = new HashSet<>();
    for (File child : children) {
      if (DockerUtils.MANIFEST_JSON.equals(child.getName())) {
        // An unreadable manifest leaves the set empty, so no directory is treated as a layer.
        readLayers(child);
      }
    }
  }

  /**
   * Shares the given set rather than copying it.
   */
  private DockerImageVisitor(final FileVisitor delegate, final Collection<String> dockerLayers) {
    super(delegate);
    this.dockerLayers = dockerLayers;
  }

  private void readLayers(final File manifest) {
    try (Reader reader = new InputStreamReader(new TFileInputStream(manifest), StandardCharsets.UTF_8)) {
      for (JsonElement image : JsonParser.parseReader(reader).getAsJsonArray()) {
        JsonElement layers = image.getAsJsonObject().get("Layers");
        if (layers != null) {
          for (JsonElement layer : layers.getAsJsonArray()) {
            dockerLayers.add(layer.getAsString());
          }
        }
      }
    }
    catch (IOException | RuntimeException e) {
      // Any parse error, including a manifest that is not an array of objects, is only logged.
      log.warn("Could not read the layers of {}: {}", manifest, e.getMessage());
    }
  }

  /**
   * Directories below the image keep this visitor; a layer gets a {@link DockerImageFileVisitor}.
   */
  @Override
  protected FileVisitor enterDirectory(final File directory, final String path) throws IOException {
    FileVisitor visitor = super.enterDirectory(directory, path);
    if (visitor == null) {
      return null;
    }
    // Drops the first path component before the lookup: img/abc/layer.tar is looked up as
    // abc/layer.tar.
    if (dockerLayers.contains(path.substring(path.indexOf(File.separator) + 1))) {
      return new DockerImageFileVisitor(visitor);
    }
    // A different visitor from the delegate is wrapped again, so deeper directories still
    // recognise layers.
    return visitor == this ? this : new DockerImageVisitor(visitor, dockerLayers);
  }
}
