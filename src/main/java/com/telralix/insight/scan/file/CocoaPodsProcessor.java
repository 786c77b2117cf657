package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import de.schlichtherle.truezip.file.TFile;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyclonedx.model.Component;

/**
 * Podfile.lock: the installed pods of its {@code PODS} list ({@code - Alamofire (5.4.0)}, or the same as a key
 * when the pod has dependencies); subspecs such as {@code Firebase/Core} count as their pod.
 */
public class CocoaPodsProcessor
    extends ComponentManifestProcessor
{
  private static final Pattern POD = Pattern.compile("(?<name>[^\\s(]+)\\s*\\((?<version>[^)]+)\\)");

  public CocoaPodsProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "Podfile.lock");
  }

  @Override
  void readComponents(final TFile file, final Map<String, Component> components) throws Exception {
    JsonNode lock = new ObjectMapper(new YAMLFactory()).readTree(readText(file));
    for (JsonNode pod : lock.path("PODS")) {
      // A pod with dependencies is a map whose single key is the entry, e.g. "Alamofire (5.4.0)".
      String entry = pod.isObject() ? pod.fieldNames().next() : pod.asText();
      Matcher matcher = POD.matcher(entry.trim());
      // Entries without a name and a parenthesised version are skipped.
      if (matcher.matches()) {
        // Firebase/Core (10.0) counts as Firebase 10.0; several subspecs then collapse into one
        // component by purl.
        addComponent(components, "cocoapods", null, matcher.group("name").split("/")[0], matcher.group("version"));
      }
    }
  }
}
