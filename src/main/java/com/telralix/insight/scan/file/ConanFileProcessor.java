/*
 * Turns the references a ConanFileReader takes from a Conan file's text into CycloneDX library
 * components with conan package URLs, which the shared ComponentManifestProcessor flow turns into
 * a BOM. A reference is skipped when it does not match REFERENCE as a whole, when its version
 * contains Y.Z, or when the FileVisitor may not include its name.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;

import de.schlichtherle.truezip.file.TFile;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyclonedx.model.Component;

/**
 * Conan files: each required reference {@code name/version[@user/channel][#revision]} as a Conan package; version
 * ranges ({@code [>1.0]}) and conaninfo's version patterns ({@code 1.Y.Z}) name no single version and are left out.
 */
public class ConanFileProcessor
    extends ComponentManifestProcessor
{
  /**
   * poco/1.9.4@user/channel#abc gives name poco, version 1.9.4, user user and channel channel; the
   * revision is matched but not kept. zlib/[>1.0] does not match, because brackets fall outside
   * the character classes.
   */
  private static final Pattern REFERENCE = Pattern.compile(
      "(?<name>[\\w.+-]+)/(?<version>[\\w.+-]+)(@(?<user>[\\w.+-]+)/(?<channel>[\\w.+-]+))?(#\\w+)?");

  private final ConanFileReader reader;

  public ConanFileProcessor(final FileVisitor fileVisitor, final ConanFileReader reader) {
    super(fileVisitor, "Conan");
    this.reader = reader;
  }

  @Override
  void readComponents(final TFile file, final Map<String, Component> components) {
    for (String reference : reader.read(readText(file))) {
      Matcher matcher = REFERENCE.matcher(reference.trim());
      if (!matcher.matches() || matcher.group("version").contains("Y.Z")) {
        log.debug("Skipping Conan reference without a single version: {}", reference);
        continue;
      }
      String name = matcher.group("name");
      String version = matcher.group("version");
      if (!fileVisitor.includeResourceName(name)) {
        log.debug("Not including Conan package '{}'.", name);
        continue;
      }
      PackageURLBuilder purl = PackageURLBuilder.aPackageURL().withType("conan").withName(name).withVersion(version);
      if (matcher.group("user") != null) {
        // The pattern only matches user and channel together, so channel is set whenever user is.
        purl.withQualifier("user", matcher.group("user")).withQualifier("channel", matcher.group("channel"));
      }
      try {
        Component component = SbomUtils.createLibraryComponent(name, version);
        component.setPurl(purl.build().canonicalize());
        components.putIfAbsent(component.getPurl(), component);
      }
      catch (MalformedPackageURLException e) {
        log.debug("Invalid coordinates found in the Conan file", e);
      }
    }
  }
}
