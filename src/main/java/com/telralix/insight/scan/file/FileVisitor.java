/*
 * Records a scan item for each file and archive met during a tree walk that an outside caller
 * drives: enterDirectory decides whether to descend and returns the visitor to use for that
 * directory's contents (null to skip it), visitFile records one file, and leaveDirectory closes
 * what entering opened. Visitors for nested archives or deeper levels are new instances that share
 * the session, config, stats, digester, anonymizer and processors, but carry their own depth
 * counters, target container and path offset. Items go either to the session's scan writer, when
 * one is set, or into the in-memory container.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.archive.Selector.Selection;
import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanItemContainer;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * FileVisitor that adds scanned files & directories to a ScanItemContainer.
 */
class FileVisitor {

  /**
   * Log marker used only for the per-archive "Scanning" line, so archive paths can be filtered
   * apart from other debug output.
   */
  private static final Marker PATHS = MarkerFactory.getDetachedMarker("PATHS");
  protected final Logger log;
  private final Digester digester;
  private final Anonymizer anonymizer;
  /**
   * Configuration for file/directory traversal
   */
  private final Config config;
  private final Stats stats;
  protected final ScanItemContainer items;
  /**
   * Whether the directory this visitor serves was selected by the directory selector; when false,
   * every file under it is reported as NOT_INCLUDED.
   */
  private final boolean included;
  /**
   * Offset into a path where the part inside the current archive item begins; -1 means paths are
   * written with the prefix instead.
   */
  protected final int parentPath;
  /**
   * Count of plain directories outside archives plus archives entered so far, compared against
   * config.maxDepth.
   */
  private final int scanDepth;
  /**
   * Count of symlinked non-archive directories entered on the way here, compared against
   * config.maxSymlinkDepth.
   */
  private final int symlinkDepth;
  private final String prefix;
  private final String id;
  private final boolean dependency;
  /**
   * Directories whose item was opened on the scan writer by this instance, so endDir closes only
   * those it opened.
   */
  private final Map<File, Boolean> directoryMap = new HashMap<>();
  private final ManifestContentProcessor manifestContentProcessor;
  private final ContainerFileProcessor containerFileProcessor;
  private final ScanSession scanSession;

  /**
   * Constructor for a non-dependency scan.
   */
  public FileVisitor(final ScanSession scanSession,
                     final ScanItemContainer items,
                     final String prefix,
                     final String id,
                     final Stats stats,
                     final Digester digester,
                     final Anonymizer anonymizer,
                     final Logger log) {
    // Delegates with dependency set to false.
    this(scanSession, items, prefix, id, false, stats, digester, anonymizer, log);
  }

  /**
   * Constructor that builds the configuration from the scan session.
   */
  public FileVisitor(final ScanSession scanSession,
                     final ScanItemContainer items,
                     final String prefix,
                     final String id,
                     final boolean dependency,
                     final Stats stats,
                     final Digester digester,
                     final Anonymizer anonymizer,
                     final Logger log) {
    // Each visitor built this way gets its own Config, parsed from the session's scan
    // configuration.
    this(scanSession, items, new Config(scanSession.getScan().getConfiguration()), prefix, id, dependency, stats, digester, anonymizer, log);
  }

  /**
   * Constructor for a top-level visitor.
   */
  private FileVisitor(final ScanSession scanSession,
                      final ScanItemContainer items,
                      final Config config,
                      final String prefix,
                      final String id,
                      final boolean dependency,
                      final Stats stats,
                      final Digester digester,
                      final Anonymizer anonymizer,
                      final Logger log) {
    // Starts at the top level with parentPath -1, zero depths, and the included flag taken from
    // the directory selector's verdict on the empty root path.
    this(scanSession,
        items,
        -1,
        0,
        0,
        Selection.SELECTED.equals(config.dirSelector.isSelected("")),
        prefix,
        id,
        dependency,
        config,
        stats,
        digester,
        anonymizer,
        log,
        new ManifestContentProcessor(config, anonymizer, digester, log),
        new ContainerFileProcessor(log, scanSession));
  }


  /**
   * Copy Constructor
   */
  protected FileVisitor(final FileVisitor fileVisitor) {
    // Shares every reference with the source, including its container and processors; only
    // directoryMap starts empty.
    this(fileVisitor.scanSession,
        fileVisitor.items,
        fileVisitor.parentPath,
        fileVisitor.scanDepth,
        fileVisitor.symlinkDepth,
        fileVisitor.included,
        fileVisitor.prefix,
        fileVisitor.id,
        fileVisitor.dependency,
        fileVisitor.config,
        fileVisitor.stats,
        fileVisitor.digester,
        fileVisitor.anonymizer,
        fileVisitor.log,
        fileVisitor.manifestContentProcessor,
        fileVisitor.containerFileProcessor);
  }

  /**
   * Constructor
   */
  FileVisitor(final ScanSession scanSession,
              final ScanItemContainer items,
              final int parentPath,
              final int scanDepth,
              final int symlinkDepth,
              final boolean included,
              final String prefix,
              final String id,
              final boolean dependency,
              final Config config,
              final Stats stats,
              final Digester digester,
              final Anonymizer anonymizer,
              final Logger log,
              final ManifestContentProcessor manifestContentProcessor,
              final ContainerFileProcessor containerFileProcessor) {
    this.scanSession = scanSession;
    this.items = items;
    this.parentPath = parentPath;
    this.scanDepth = scanDepth;
    this.symlinkDepth = symlinkDepth;
    this.included = included;
    this.prefix = prefix;
    this.id = id;
    this.dependency = dependency;
    this.config = config;
    this.stats = stats;
    this.digester = digester;
    this.anonymizer = anonymizer;
    this.log = log;
    this.manifestContentProcessor = manifestContentProcessor;
    this.containerFileProcessor = containerFileProcessor;
  }

  /**
   * @return the scan session
   */
  ScanSession getScanSession() { return this.scanSession; }

  /**
   * Joins with a single slash and skips empty parts, e.g. ("lib", "a/b.jar") gives "lib/a/b.jar"
   * and (null, "x") gives "x".
   */
  private String concat(String base, String path) {
    if (base == null || base.isEmpty()) {
      return path;
    }

    if (path == null || path.isEmpty()) {
      return base;
    }

    return base + '/' + path;
  }

  private String getPrefixedPath(String path) {
    return concat(prefix, path);
  }

  private String getPathToLog(File file, String path) {
    // Dependency scans log absolute file paths; other scans log the prefixed relative path.
    return dependency ? file.getAbsolutePath() : getPrefixedPath(path);
  }

  private void handleError(final File file, final Exception e, final ScanItem item, String path) {
    ScanUtils.handleError(stats, e, item, getPathToLog(file, path), log);
  }

  protected void visitFile(final File file, final String path) throws IOException {
    ScanItem item = null;
    try {
      // The walker must pass TFile instances; any other File fails this cast and goes to
      // handleError.
      TFile tfile = (TFile) file;
      if (tfile.isArchive()) {
        log.warn("Could not open {} as an archive. Will scan it as regular file.", getPathToLog(file, path));
      }

      // When the detector recognises the name as an archive type and the directory selector does
      // not exclude the path, the file is test-opened. If that fails, a placeholder item is built,
      // the failure is counted as inaccessible, and an exception is thrown; the finally block
      // still adds the placeholder.
      if (tfile.getArchiveDetector().getScheme(tfile.getName()) != null &&
          !Selection.EXCLUDED.equals(config.dirSelector.isSelected(path))) {
        try (InputStream is = new TFileInputStream(file)) {
          // do nothing with stream, just see if it can be opened
        } catch (final IOException e) {
          stats.inaccessibleFiles.incrementAndGet();
          item = new DirectoryScanItem();

          // Only write the path of the archive if the archive-name selector allows it
          if (config.hiddenArchiveNamesPathSelector.isSelected(getPrefixedPath(path)) == Selection.SELECTED) {
            setScanItemPath(item, path);
          }

          throw new InaccessibleFileException(getPathToLog(file, path), e);
        }
      }

      // A visitor under an unselected directory skips the file selector entirely.
      Selection selection = included ? config.fileSelector.isSelected(path) : Selection.NOT_INCLUDED;
      if (!Selection.SELECTED.equals(selection)) {
        log.debug("Not visiting {}, {}", getPathToLog(file, path), selection);
        return;
      }

      boolean includeResourceName = includeResourceName(path);
      // With the name hidden and hashing off, the item would carry nothing useful, so the file is
      // skipped.
      if (!includeResourceName && !config.hashFiles) {
        log.debug("includeResourceName and config.hashFiles were false. Not visiting {}", getPathToLog(file, path));
        return;
      }

      log.debug("Visiting {}", getPathToLog(file, path));
      // Files that FileUtils.isIacFile accepts are not counted, not hashed, and not added in the
      // finally block.
      if (!FileUtils.isIacFile(file)) {
        stats.files.incrementAndGet();
      }

      if (path.endsWith(".class")) {
        stats.classFiles.incrementAndGet();
      }

      item = new ScanItem();
      if (throwTestErrors) {
        throw new RuntimeException("InsightFileVisitor.visitFile error on " + path);
      }

      // Only files reached at depth 0, before any directory or archive has added depth, carry the
      // dependency flag and id.
      if (dependency && scanDepth <= 0) {
        item.setDependency(true);
        item.setId(id);
      }

      if (includeResourceName) {
        setScanItemPath(item, path);
      } else {
        // When the name is hidden, the hidden-name selector's name is stored as the reason, and
        // only a hash of the bare file name is kept if nameHashes is on.
        item.setNoPathReason(config.hiddenResourceNamePathSelector.getName());
        if (config.nameHashes) {
          setScanItemNameHash(item, tfile);
        }
      }

      if (config.fileSizes) {
        setScanItemSize(item, tfile);
      }
      item.setLastModified(tfile.lastModified());
      // Paths starting with "container:" and files that FileUtils.isIacFile accepts are never
      // content-hashed.
      if (config.hashFiles && !isNeuVectorContainerFile(file) && !FileUtils.isIacFile(file)) {
        setScanItemHash(item, tfile, path);
      }

      // The manifest processor is given a visitor with parentPath -1, so any items it records use
      // prefixed paths rather than archive-relative ones.
      manifestContentProcessor.setScanItemContent(item, tfile, buildProcessorFileVisitor());
    } catch (final RuntimeException e) {
      // Runtime failures, including those from the test-error switch, are counted and logged
      // through ScanUtils instead of ending the walk.
      handleError(file, e, item, path);
    } finally {
      if (!FileUtils.isIacFile(file)) {
        // Runs whether the visit finished or failed; a failure before the item was created leaves
        // it null, which addScanItem ignores.
        addScanItem(item);
      }
    }
  }

  /**
   * Returns a function that tells whether a file is selected for scanning by the file selector.
   */
  Function<File, Boolean> shouldScanFile() {
    // Unlike visitFile, this tests the absolute path against the file selector, and it treats null
    // as not selected.
    return file -> {
      if (file == null) {
        return false;
      }

      final String filePath = file.getAbsolutePath();
      final Selection selection = config.fileSelector.isSelected(filePath);

      if (!Selection.SELECTED.equals(selection)) {
        log.info("Not scanning {}", filePath);
        return false;
      } else {
        return true;
      }
    };
  }

  private boolean isNeuVectorContainerFile(final File file) {
    return file.getPath().startsWith("container:");
  }

  protected boolean includeResourceName(String path) {
    // Both checks must return SELECTED. The hidden-name selector sees the path as written to the
    // item, and the proprietary selector sees the prefixed path.
    if (config.hiddenResourceNamePathSelector.isSelected(getPathForScanItem(path)) == Selection.SELECTED) {
      return config.proprietaryRegexSelector.isSelected(getPrefixedPath(path)) == Selection.SELECTED;
    }
    return false;
  }

  protected FileVisitor enterDirectory(final File directory, String path) throws IOException {
    DirectoryScanItem item = null;
    try {
      // included is taken before the root override below, so the root is always entered but its
      // files can still be reported as not included.
      Selection selection = config.dirSelector.isSelected(path);
      boolean included = Selection.SELECTED.equals(selection);
      if (path.isEmpty()) {
        // Always include root prefix, even if it matches an exclude pattern
        selection = Selection.SELECTED;
      }

      if (Selection.EXCLUDED.equals(selection)) {
        log.debug("Not entering {}, {}", getPathToLog(directory, path), selection);
        return null;
      }

      TFile tfile = (TFile) directory;
      if (!tfile.isArchive() || Selection.SELECTED.equals(selection)) {
        log.debug("Scanning {}...", getPathToLog(directory, path));
      }

      ScanItemContainer items = this.items;
      int parentPath = this.parentPath;
      int scanDepth = this.scanDepth;
      int symlinkDepth = this.symlinkDepth;

      // Only non-archive symlinked directories add to symlink depth, though every detected symlink
      // is counted in stats.
      if (isSymlink(tfile, path)) {
        log.debug("Detected symlink {}", getPathToLog(directory, path));
        if (!tfile.isArchive()) {
          symlinkDepth += 1;
        }

        this.stats.symlinks.incrementAndGet();
      }

      // The same path viewed with archive detection off, so barefile.isFile() is true only when
      // the entry itself is a plain file and not a directory whose name matches an archive type.
      TFile barefile = new TFile(tfile.getParentFile(), tfile.getName(), TArchiveDetector.NULL);

      Selection fileSelection;

      if (tfile.isArchive() && barefile.isFile()) {
        fileSelection = config.fileSelector.isSelected(path);
        if (Selection.EXCLUDED.equals(fileSelection)) {
          log.debug("Not entering {}, {}", getPathToLog(directory, path), fileSelection);
          return null;
        }
        // Each archive adds one level, even when it is not selected and gets no item.
        scanDepth += 1;

        // An archive that is not excluded but not SELECTED gets no item. The walk still descends
        // into it, and its contents keep going to the current container.
        if (Selection.SELECTED.equals(selection)) {
          log.debug(PATHS, "Scanning {}...", getPathToLog(directory, path));
          stats.archives.incrementAndGet();
          item = new DirectoryScanItem();
          // After the increment, depth 1 means an archive directly under the top level; only such
          // archives take the dependency flag and id.
          if (scanDepth <= 1) {
            item.setDependency(dependency);
          }

          if (id != null && scanDepth <= 1) {
            // ids are only valid on top-level archives
            item.setId(id);
          }

          boolean archiveName = config.hiddenArchiveNamesPathSelector.isSelected(getPrefixedPath(path)) == Selection.SELECTED;
          if (archiveName) {
            setScanItemPath(item, path);
          } else if (config.nameHashes) {
            setScanItemNameHash(item, tfile);
          }

          // The proprietary flag is set when the proprietary selector excludes the path, which is
          // the same verdict that hides resource names in includeResourceName.
          boolean isProprietary = config.proprietaryRegexSelector.isSelected(getPrefixedPath(path)) == Selection.EXCLUDED;
          if (isProprietary) {
            item.setProprietary(true);
          }

          if (config.fileSizes) {
            setScanItemSize(item, tfile);
          }
          item.setLastModified(tfile.lastModified());
          if (config.hashFiles) {
            setScanItemHash(item, tfile, path);
            // SHA-1s are shared across the session. An archive whose hash was already seen is
            // written once more as a reference item but not descended into, and a new hash is
            // recorded for later archives.
            final Set<String> fileHashes = scanSession.getFileHashes();
            if (fileHashes != null) {
              if (fileHashes.contains(item.getSha1())) {
                log.debug("Adding reference to file {} with a hash of {} that has already been scanned", item.getPath(), item.getSha1());
                addScanItem(item);

                return null;
              } else {
                fileHashes.add(item.getSha1());
              }
            }
          }

          if (config.pomProperties) {
            processPomProperties(item, tfile);
          }

          // The archive item becomes the container for what is found inside it. For path
          // "lib/a.jar" (length 9) parentPath becomes 10, so an entry path "lib/a.jar/META-INF/x"
          // is stored as "META-INF/x".
          startDir(item, directory);
          items = item;
          parentPath = !path.isEmpty() ? path.length() + 1 : 0;

          // Without resourceDetails, a jar is recorded as a single item and its entries are not
          // visited.
          if (path.endsWith(".jar") && !config.resourceDetails) {
            return null;
          }
        }
      } else if (tfile.getEnclArchive() == null) {
        // Only directories outside any archive are counted and add depth; directories inside
        // archives add nothing.
        stats.directories.incrementAndGet();
        scanDepth += 1;
      }

      // Checked after the increments, so with maxDepth 2 a visitor at depth 2 entering another
      // plain directory reaches 3 and stops there.
      if (scanDepth > config.maxDepth) {
        log.info("Not recursing into {}, maximum scan depth reached", getPathToLog(directory, path));
        return null;
      }

      if (symlinkDepth > config.maxSymlinkDepth) {
        log.info("Not recursing into {}, maximum symlink depth reached", getPathToLog(directory, path));
        return null;
      }

      // When nothing that a visitor carries has changed, the same instance is reused; otherwise a
      // new visitor takes the new container, depths, offset and included flag.
      if (items == this.items && scanDepth == this.scanDepth && symlinkDepth == this.symlinkDepth && included == this.included) {
        if (throwTestErrors) {
          throw new RuntimeException("InsightFileVisitor.enterDirectory error on " + path);
        }
        return this;
      }

      return new FileVisitor(scanSession, items, parentPath, scanDepth, symlinkDepth, included, prefix, id, dependency, config, stats, digester, anonymizer, log,
          manifestContentProcessor, containerFileProcessor);
    } catch (final RuntimeException e) {
      // A failure while entering is counted and logged, and the walk then continues into the
      // directory with this visitor.
      handleError(directory, e, item, path);
    }
    return this;
  }

  void leaveDirectory(final File directory, String path) throws IOException {
    // The directory item is closed before the archive is unmounted.
    endDir(directory);
    ScanUtils.unmount((TFile) directory, log, getPathToLog(directory, path));
  }

  private boolean isSymlink(TFile file, String path) {
    if (file.getEnclArchive() != null) {
      // Not interested in symlinks inside archives
      return false;
    }

    try {
      final File parent = file.getAbsoluteFile().getParentFile();
      // Only the parent is made canonical, so the comparison below detects a link in the last path
      // element only. A link further up the chain is already resolved on both sides.
      final File f = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());

      // For /a/link pointing at /a/real, the parent /a stays /a, and the canonical /a/real differs
      // from the absolute /a/link, so this returns true.
      return !f.getCanonicalFile().equals(f.getAbsoluteFile());
    } catch (final IOException e) {
      // An I/O failure during the test is logged, and the directory is then treated as not a
      // symlink.
      log.warn("Failed to test {} for symlink: {}", getPathToLog(file, path), e.getMessage());
      log.debug("Error details", e);
    }

    return false;
  }

  private void processPomProperties(final ScanItem item, final TFile file) {
    // Reads every META-INF/maven/<group>/<artifact>/pom.properties in the archive and adds one
    // Maven id per file found.
    File maven = new TFile(file, "META-INF/maven");
    File[] gids = maven.listFiles();
    if (gids != null) {
      for (final File gid : gids) {
        File[] aids = gid.listFiles();
        if (aids != null) {
          for (final File aid : aids) {
            TFile propFile = new TFile(aid, "pom.properties");
            if (propFile.isFile()) {
              try (InputStream is = new TFileInputStream(propFile)) {
                Properties p = new Properties();
                p.load(is);
                // Missing keys become empty strings instead of skipping the id.
                String groupId = p.getProperty("groupId", "");
                String artifactId = p.getProperty("artifactId", "");
                String version = p.getProperty("version", "");
                ArtifactId id = ArtifactId.maven(groupId, artifactId, version);
                if (config.anonymizeArtifactIds) {
                  id.setId(anonymizer.anonymizeArtifactId(id.getId()));
                }
                item.addId(id);
              } catch (final IOException e) {
                log.warn("Failed to read {}: {}", propFile, e.getMessage());
                log.debug("Error details", e);
              }
            }
          }
        }
      }
    }
  }

  private void setScanItemPath(final ScanItem item, final String path) {
    final String itemPath = getPathForScanItem(path);
    item.setPath(itemPath);
  }

  /**
   * Returns the portion of path that should be written to the scan item as its 'path': the prefixed path
   * when there is no enclosing archive, otherwise the part of the path inside the enclosing archive.
   */
  private String getPathForScanItem(final String path) {
    // For example, with parentPath 10, "lib/a.jar/x.class" becomes "x.class".
    return (parentPath < 0) ? getPrefixedPath(path) : path.substring(parentPath);
  }

  private void setScanItemSize(final ScanItem item, final TFile file) {
    // The size comes from TFileUtils.dataLength rather than File.length.
    long itemSize = TFileUtils.dataLength(file);
    item.setSize(itemSize);
  }

  private void setScanItemNameHash(final ScanItem item, final TFile file) {
    String nameHash = anonymizer.hash(file.getName());
    item.setNameSha1(nameHash);
  }

  private void setScanItemHash(final ScanItem item, final TFile file, final String path) {
    try {
      ScanUtils.setHash(item, file, digester, config);
    } catch (final Exception e) {
      // Any exception from hashing is rethrown as CannotCalculateChecksumException carrying the
      // logged path; visitFile and enterDirectory handle it through handleError only if it is a
      // RuntimeException.
      throw new CannotCalculateChecksumException(getPathToLog(file, path), e);
    }
  }

  private void startDir(DirectoryScanItem item, File file) throws IOException {
    // With a scan writer, the directory item is opened on the writer and left open until endDir.
    // Without a writer, the item is simply added to the current container.
    if (scanSession.getScanWriter() != null) {
      directoryMap.put(file, true);
      scanSession.getScanWriter().openDirectoryScanItem(item, file);
    } else {
      addScanItem(item);
    }
  }

  private void endDir(File file) throws IOException {
    // Closes only directories this instance opened, so leaveDirectory must be called on the same
    // visitor that ran enterDirectory for that directory.
    if (scanSession.getScanWriter() != null && directoryMap.containsKey(file)) {
      scanSession.getScanWriter().closeDirectoryScanItem(file);
      directoryMap.remove(file);
    }
  }

  public void addScanItem(final ScanItem item) throws IOException {
    if (item != null) {
      if (scanSession.getScanWriter() != null) {
        scanSession.getScanWriter().writeScanItem(item);
      } else {
        // Additions are serialised on the container's own monitor.
        synchronized (items) {
          items.addItem(item);
        }
      }
    }
  }

  private FileVisitor buildProcessorFileVisitor() {
    return new FileVisitor(scanSession, items, -1, scanDepth, symlinkDepth, included, prefix, id, dependency,
        config, stats, digester, anonymizer, log,
        manifestContentProcessor, containerFileProcessor);
  }

  /**
   * Static, so turning it on makes every visitor's visitFile and enterDirectory fail.
   */
  private static boolean throwTestErrors = false;

  public static void setThrowTestErrors(boolean throwTestErrors) {
    FileVisitor.throwTestErrors = throwTestErrors;
  }

  public String processContainerFile(final TFile file) {
    // Delegates to the shared container-file processor and returns its result.
    return containerFileProcessor.process(file);
  }

  public Stats getStats() {
    return stats;
  }

  public ScanItemContainer getItems() {
    return items;
  }

  public Config getConfig() {
    return config;
  }
}
