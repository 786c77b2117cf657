package com.telralix.insight.scan.file;

/**
 * Visitor of the content of a container image layer; {@link FileWalker} rebuilds a layer.tar
 * that TrueZIP cannot list before walking it.
 */
class DockerImageFileVisitor
    extends FileVisitor
{
  /**
   * Adds no behaviour; its type alone marks content inside a layer.
   */
  DockerImageFileVisitor(final FileVisitor delegate) {
    super(delegate);
  }
}
