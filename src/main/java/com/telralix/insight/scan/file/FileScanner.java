package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.module.model.Module;
import com.telralix.insight.scan.module.model.io.XStreamFactory;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans files, directories and archives into the scan of a {@link ScanSession}, and writes the module
 * (dependency graph) scans that manifests ask for.
 */
public class FileScanner
{
  private final Logger log = LoggerFactory.getLogger(FileScanner.class);

  private final Digester digester;

  private final Anonymizer anonymizer;

  public FileScanner(final Digester digester, final Anonymizer anonymizer) {
    this.digester = digester;
    this.anonymizer = anonymizer;
  }

  /**
   * Walks each target; archives are opened with the given detector. Item paths start with the
   * target's name.
   *
   * @return the counts of the walk
   */
  public Stats scan(final ScanSession scanSession, final TArchiveDetector detector, final List<File> targets)
      throws IOException
  {
    Stats stats = new Stats();
    for (File target : targets) {
      // normalize() resolves . and .., so a target given as . is named after its directory. The
      // file-system root has no file name, hence the empty name.
      Path name = target.getAbsoluteFile().toPath().normalize().getFileName();
      // Each target gets its own root visitor; the stats are shared across all targets.
      FileVisitor visitor = new FileVisitor(scanSession, scanSession.getScan(), name == null ? "" : name.toString(),
          null, stats, digester, anonymizer, log);
      // The detector decides which files are opened as archives.
      new FileWalker().walk(new TFile(target.getPath(), detector), visitor);
    }
    return stats;
  }

  /**
   * Writes the module (dependency graph) a manifest asked for to the next module file beside the
   * scan file. Without a scan writer there is no scan file, and the module is not written.
   */
  public void scan(final ModuleScanRequest request) {
    ScanWriter scanWriter = request.getScanSession().getScanWriter();
    if (scanWriter == null) {
      log.debug("No scan file, module {} not written", request.getModuleId());
      return;
    }
    Module module = request.getModule();
    // newModuleFile is called once per module, so modules from several manifests each get their
    // own file.
    try (Writer out = Files.newBufferedWriter(scanWriter.newModuleFile().toPath(), StandardCharsets.UTF_8)) {
      // Written by hand because XStream's toXML writes no XML declaration.
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      XStreamFactory.newInstance().toXML(module, out);
    }
    catch (IOException e) {
      // A failed write reaches the caller unchecked, and the partly written file stays.
      throw new UncheckedIOException(e);
    }
  }
}
