/*
 * Reads a composer manifest as UTF-8 JSON into PhpComposerDependencies with Gson, removes packages
 * whose names the visitor excludes, and returns the remaining structure re-serialized as JSON.
 * JSON fields that PhpComposerDependencies doesn't map are dropped in the round trip.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.telralix.insight.scan.manifest.PhpComposerDependencies;
import com.telralix.insight.scan.manifest.PhpComposerPackage;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.slf4j.Logger;

public class PhpComposerProcessor {

  private final Logger log;
  private final Gson gson;
  private final FileVisitor fileVisitor;

  public PhpComposerProcessor(final FileVisitor fileVisitor) {
    this.gson = new Gson();
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing composer file: {}", file.getAbsolutePath());
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      PhpComposerDependencies result = gson.fromJson(reader, PhpComposerDependencies.class);
      filterSensitiveContent(result);
      return gson.toJson(result);
    } catch (IOException e) {
      // Read failures are rethrown unchecked instead of producing a null result.
      throw new RuntimeException(e);
    }
  }

  private void filterSensitiveContent(final PhpComposerDependencies result) {
    // A manifest without a packages list passes through unchanged.
    if (result.packages != null) {
      Iterator<PhpComposerPackage> it = result.packages.iterator();
      while (it.hasNext()) {
        PhpComposerPackage phpComposerPackage = it.next();
        if (!fileVisitor.includeResourceName(phpComposerPackage.name)) {
          log.debug("Not including component '{}'.", phpComposerPackage.name);
          // Removing through the iterator avoids a ConcurrentModificationException while the list
          // is being walked.
          it.remove();
        }
      }
    }
  }
}
