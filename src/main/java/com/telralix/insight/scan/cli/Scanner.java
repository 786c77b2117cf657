package com.telralix.insight.scan.cli;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.archive.SupportedArchiveTypes;
import com.telralix.insight.scan.client.ClientScanRequest;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.file.ScanSession;
import com.telralix.insight.scan.file.ScanWriter;
import com.telralix.insight.scan.file.Stats;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.inject.Named;

/**
 * Loads the scan configuration, fills the summary, walks the targets into the scan file and prints
 * where it is and how many items it holds; with a policy server, the licensed features it granted
 * reach the scan session.
 */
@Named
public class Scanner
{
  /**
   * @param configFile       scan properties, or null for the defaults
   * @param licensedFeatures the licensed feature keys, or null for none
   */
  public CliScanResult scan(final List<File> targets, final File scanFile, final File configFile,
                            final Set<String> licensedFeatures, final PrintStream out) throws IOException
  {
    Properties properties = new Properties();
    ScanPropertiesLoader loader = new ScanPropertiesLoader();
    if (configFile != null) {
      // Order matters: the user's file is read first, then aliases are resolved, and only then are
      // the defaults loaded.
      loader.load(properties, configFile);
    }
    loader.resolveAliases(properties);
    loader.loadDefaults(properties, null);

    Scan scan = new Scan(new ScanConfiguration(properties));
    // The summary is filled before the writer is opened on the same scan.
    new ClientScanner().scan(new ClientScanRequest(scan));

    Stats stats;
    int items;
    try (ScanWriter writer = new ScanWriter(scanFile, scan)) {
      // licensedFeatures is passed on as given, null when there is no server.
      ScanSession session = new ScanSession(scan, writer, ConcurrentHashMap.newKeySet(), licensedFeatures);
      stats = new FileScanner(new Digester(), new Anonymizer())
          .scan(session, new SupportedArchiveTypes().getArchiveDetector(properties), targets);
      // Counted while the writer is still open.
      items = writer.getItemCount();
    }
    // Scanning errors still leave the file written; they only add the note and set the error flag.
    out.printf("Wrote %s with %d items%s%n", scanFile.getAbsolutePath(), items,
        stats.errorCount.get() > 0 ? " (" + stats.errorCount.get() + " scanning errors, see the log)" : "");
    return new CliScanResult(scanFile, scan.hasThirdPartyScanContent(), stats.errorCount.get() > 0);
  }
}
