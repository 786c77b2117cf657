package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.Scan;

import java.util.Set;

/**
 * State shared by all walks of one scan.
 */
public class ScanSession
{
  private final Scan scan;

  private final ScanWriter scanWriter;

  private final Set<String> fileHashes;

  private final Set<String> licensedFeatures;

  /**
   * @param scan             the scan being taken
   * @param scanWriter       the writer items are streamed to, or null to collect them in the scan
   * @param fileHashes       SHA-1s of the archives already walked (shared so an archive met again is
   *                         written once as a reference), or null to walk every copy
   * @param licensedFeatures the licensed feature keys, or null for none
   */
  public ScanSession(final Scan scan,
                     final ScanWriter scanWriter,
                     final Set<String> fileHashes,
                     final Set<String> licensedFeatures) {
    // Nothing is checked; the getters return exactly what was passed, nulls included, and the sets
    // are shared, not copied.
    this.scan = scan;
    this.scanWriter = scanWriter;
    this.fileHashes = fileHashes;
    this.licensedFeatures = licensedFeatures;
  }

  public Scan getScan() {
    return scan;
  }

  public ScanWriter getScanWriter() {
    return scanWriter;
  }

  public Set<String> getFileHashes() {
    return fileHashes;
  }

  public Set<String> getLicensedFeatures() {
    return licensedFeatures;
  }
}
