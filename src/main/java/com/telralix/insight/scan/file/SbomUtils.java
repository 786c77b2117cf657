/*
 * Static helpers that build CycloneDX library components, package URLs (maven, nuget, conda or any
 * given type) and a CycloneDX 1.3 XML document from a component list. createComponent joins
 * createLibraryComponent and createPackageUrl, and turns coordinates that make no valid package
 * URL into null instead of an exception. Every package URL is canonicalised before it is returned,
 * and optional qualifiers are added only when their value is non-blank.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.cyclonedx.Version;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.generators.BomGeneratorFactory;
import org.cyclonedx.generators.xml.BomXmlGenerator;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;

/**
 * Builds the CycloneDX documents and package URLs that manifest processors give as item content.
 */
public final class SbomUtils {

  private SbomUtils() {
  }

  /**
   * A CycloneDX 1.3 XML document listing the components in the given order.
   */
  public static String createSbomXmlString(final List<Component> components)
      throws ParserConfigurationException, GeneratorException
  {
    Bom bom = new Bom();
    // The Bom gets its own copy, so it does not hold the caller's list.
    bom.setComponents(new ArrayList<>(components));
    BomXmlGenerator generator = BomGeneratorFactory.createXml(Version.VERSION_13, bom);
    // generate builds the document that toXmlString then serialises, so it has to run first.
    generator.generate();
    return generator.toXmlString();
  }

  public static Component createLibraryComponent(final String name, final String version) {
    Component component = new Component();
    component.setType(Component.Type.LIBRARY);
    component.setName(name);
    component.setVersion(version);
    return component;
  }

  public static String createMavenPackageUrl(final String artifactId, final String groupId, final String version,
                                             final String extension, final String classifier)
      throws MalformedPackageURLException
  {
    PackageURLBuilder builder = PackageURLBuilder.aPackageURL().withType("maven").withNamespace(groupId)
        .withName(artifactId).withVersion(version);
    // A null or blank extension or classifier leaves its qualifier out, so the URL carries no
    // empty value.
    if (extension != null && !extension.isBlank()) {
      builder.withQualifier("type", extension);
    }
    if (classifier != null && !classifier.isBlank()) {
      builder.withQualifier("classifier", classifier);
    }
    return builder.build().canonicalize();
  }

  public static String createNugetPackageUrl(final String name, final String version)
      throws MalformedPackageURLException
  {
    return createPackageUrl("nuget", null, name, version);
  }

  public static String createCondaPackageUrl(final String channel, final String subdir, final String name,
                                             final String version, final String build, final String type)
      throws MalformedPackageURLException
  {
    // Each conda qualifier goes through addQualifier, so only the non-blank ones among build,
    // channel, subdir and type appear.
    PackageURLBuilder builder = PackageURLBuilder.aPackageURL().withType("conda").withName(name).withVersion(version);
    addQualifier(builder, "build", build);
    addQualifier(builder, "channel", channel);
    addQualifier(builder, "subdir", subdir);
    addQualifier(builder, "type", type);
    return builder.build().canonicalize();
  }

  /**
   * A package URL {@code pkg:type/namespace/name@version}; the namespace may be null.
   */
  static String createPackageUrl(final String type, final String namespace, final String name, final String version)
      throws MalformedPackageURLException
  {
    return PackageURLBuilder.aPackageURL().withType(type).withNamespace(namespace).withName(name)
        .withVersion(version).build().canonicalize();
  }

  /**
   * A library component with its package URL, or null (logged by the caller) when the coordinates make no valid
   * package URL.
   */
  static Component createComponent(final String type, final String namespace, final String name,
                                   final String version)
  {
    try {
      Component component = createLibraryComponent(name, version);
      // The namespace doubles as the component group and may be null.
      component.setGroup(namespace);
      component.setPurl(createPackageUrl(type, namespace, name, version));
      return component;
    }
    catch (MalformedPackageURLException e) {
      // The exception is dropped here; the caller sees only the null.
      return null;
    }
  }

  private static void addQualifier(final PackageURLBuilder builder, final String key, final String value) {
    if (value != null && !value.isBlank()) {
      builder.withQualifier(key, value);
    }
  }
}
