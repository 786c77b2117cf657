/*
 * Reads a bower.json as text and keeps only its name, version, dependencies and devDependencies
 * fields. From any of those fields that is an object, it removes the keys the FileVisitor refuses
 * as resource names, then writes the result back out with Gson. It returns null when the top level
 * is not a JSON object.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;

import org.slf4j.Logger;

/**
 * bower.json: the project's name and version and its dependency maps, without the packages whose names may not be
 * included.
 */
public class BowerProcessor {

  private static final List<String> KEPT_FIELDS = List.of("name", "version", "dependencies", "devDependencies");

  private final FileVisitor fileVisitor;

  private final Logger log;

  public BowerProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing bower file: {}", file.getAbsolutePath());
    JsonElement json = JsonParser.parseString(new FileScannerResultProcessor(log).process(file));
    if (!json.isJsonObject()) {
      return null;
    }
    JsonObject result = new JsonObject();
    for (String field : KEPT_FIELDS) {
      JsonElement value = json.getAsJsonObject().get(field);
      if (value != null && value.isJsonObject()) {
        // Removing through keySet changes the parsed object itself, so the filtered map is what
        // gets copied below. Non-object fields such as name are kept unchanged, and absent fields
        // are left out rather than written as null.
        value.getAsJsonObject().keySet().removeIf(name -> {
          boolean excluded = !fileVisitor.includeResourceName(name);
          if (excluded) {
            log.debug("Not including bower dependency '{}'.", name);
          }
          return excluded;
        });
      }
      if (value != null) {
        result.add(field, value);
      }
    }
    return new Gson().toJson(result);
  }
}
