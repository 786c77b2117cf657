/*
 * Reads the clair-scanner JSON as UTF-8 through TrueZIP, uses the file visitor's name filter to
 * decide which vulnerabilities to drop, and returns the filtered result serialized back to a JSON
 * string. Read failures are rethrown unchecked.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.telralix.insight.scan.manifest.ClairScannerResult;
import com.telralix.insight.scan.manifest.ClairScannerVulnerability;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * Processes clair-scanner output JSON file to remove vulnerabilities for
 * components whose names must not be included.
 */
public class ClairScannerResultProcessor
{
  private final FileVisitor fileVisitor;
  private final Logger log;

  public ClairScannerResultProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing clair-scanner output file: {}", file.getAbsolutePath());

    try (final Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      final Gson gson = new Gson();
      ClairScannerResult result = gson.fromJson(reader, ClairScannerResult.class);
      filterSensitiveContent(result);

      return gson.toJson(result);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected void filterSensitiveContent(final ClairScannerResult result) {
    // A result with no vulnerability list is serialized unchanged. Entries are removed through the
    // iterator so the list can shrink while it is being walked.
    if (result.getVulnerabilities() != null) {
      for (Iterator<ClairScannerVulnerability> it = result.getVulnerabilities().iterator(); it.hasNext() ; ) {
        ClairScannerVulnerability component = it.next();
        if (!fileVisitor.includeResourceName(component.getFeatureName())) {
          log.debug("Not including component '{}'.", component.getFeatureName());
          it.remove();
        }
      }
    }
  }
}
