/*
 * Builds a fresh XStream set up to read and write the scan model as XML. A custom driver strips
 * NUL characters from written text, a deny-all permission plus an allow list limits which classes
 * reading may create, aliases give short element names, and field mappings decide which values
 * become attributes, which collections lose their wrapper element and which converters apply. Each
 * call builds a new, independent instance, so edits here affect every later call but not instances
 * already returned.
 */
package com.telralix.insight.scan.model.io;

import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.Dependency;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ProjectScanItem;
import com.telralix.insight.scan.model.Repository;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanMetadata;
import com.telralix.insight.scan.model.ScanSummary;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.security.NoTypePermission;

import java.io.Writer;
import java.lang.reflect.Field;

/**
 * {@link Scan} {@link XStream} factory.
 */
public class XStreamFactory
{
  /**
   * Returns a {@link XStream} instance suitable for reading/writing {@link ScanItem}s.
   */
  public static XStream newInstance() {
    // PureJavaReflectionProvider creates objects through regular Java construction; the anonymous
    // driver only replaces the writer it makes from a Writer.
    XStream xstream = new XStream(new PureJavaReflectionProvider(), new Xpp3Driver()
    {
      @Override
      public HierarchicalStreamWriter createWriter(final Writer out) {
        return new PrettyPrintWriter(out, getNameCoder()) {
          @Override
          protected void writeAttributeValue(QuickWriter writer, String text) {
            super.writeAttributeValue(writer, removeNullCharacter(text));
          }

          @Override
          protected void writeText(QuickWriter writer, String text) {
            super.writeText(writer, removeNullCharacter(text));
          }

          // Drops every NUL character, so "a\0b" becomes "ab", for both attribute values and
          // element text, since XML 1.0 cannot represent that character.
          private String removeNullCharacter(String s) {
            return s.replace("\0", "");
          }
        };
      }
    });
    // Deny everything first, then allow only the listed type hierarchies; reading XML that names
    // any other class fails, so a new model class must be allowed here.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.allowTypeHierarchy(ScanItem.class);
    xstream.allowTypeHierarchy(Scan.class);
    xstream.allowTypeHierarchy(ScanSummary.class);
    xstream.allowTypeHierarchy(ScanConfiguration.class);
    xstream.allowTypeHierarchy(Dependency.class);
    xstream.allowTypeHierarchy(ArtifactId.class);
    xstream.allowTypeHierarchy(Repository.class);
    xstream.allowTypeHierarchy(ScanMetadata.class);
    // Classes named in the XML are resolved through the loader that loaded this factory.
    xstream.setClassLoader(XStreamFactory.class.getClassLoader());

    // Aliases
    xstream.alias("scan", Scan.class);
    xstream.alias("summary", ScanSummary.class);
    xstream.alias("configuration", ScanConfiguration.class);
    xstream.alias("item", ScanItem.class);
    xstream.alias("dir", DirectoryScanItem.class);
    xstream.alias("project", ProjectScanItem.class);
    xstream.alias("dep", Dependency.class);
    xstream.alias("id", ArtifactId.class);
    xstream.alias("repository", Repository.class);
    xstream.alias("metadata", ScanMetadata.class);

    // Implicit Collections
    xstream.addImplicitCollection(Scan.class, "items");
    xstream.addImplicitCollection(DirectoryScanItem.class, "items");
    xstream.addImplicitCollection(Dependency.class, "dependencies");
    xstream.addImplicitCollection(ScanSummary.class, "ipAddresses", "ipAddress", String.class);

    // Attributes
    HashArrayConverter hashArrayConverter = new HashArrayConverter();
    xstream.useAttributeFor(Scan.class, "version");
    xstream.useAttributeFor(ScanItem.class, "path");
    xstream.useAttributeFor(ScanItem.class, "noPathReason");
    xstream.useAttributeFor(ScanItem.class, "proprietary");
    xstream.useAttributeFor(ScanItem.class, "size");
    xstream.useAttributeFor(ScanItem.class, "lastModified");
    xstream.useAttributeFor(ScanItem.class, "contentType");
    // Found by reflection so every ScanItem field whose name starts with "sha1" becomes an
    // attribute; getDeclaredFields sees only fields declared on ScanItem itself, not inherited
    // ones or those of subclasses.
    for (Field field : ScanItem.class.getDeclaredFields()) {
      if (field.getName().startsWith("sha1")) {
        xstream.useAttributeFor(ScanItem.class, field.getName());
        // An array cannot be written as a single attribute value, so array-typed hash fields get
        // the HashArrayConverter for that one field only.
        if (field.getType().isArray()) {
          xstream.registerLocalConverter(ScanItem.class, field.getName(),
              hashArrayConverter);
        }
      }
    }
    xstream.useAttributeFor(ScanItem.class, "sha512");
    xstream.useAttributeFor(ScanItem.class, "sha256");
    xstream.useAttributeFor(ScanItem.class, "nameSha1");
    xstream.useAttributeFor(ScanItem.class, "lastAccess");
    xstream.useAttributeFor(ScanItem.class, "kind");
    xstream.useAttributeFor(ScanItem.class, "id");
    xstream.useAttributeFor(ScanItem.class, "hasError");
    xstream.useAttributeFor(ScanItem.class, "dependency");
    xstream.useAttributeFor(ScanItem.class, "aiModel");
    xstream.useAttributeFor(ScanItem.class, "dailyDownloadCounts");
    xstream.useAttributeFor(ScanItem.class, "monthlyDownloadCounts");
    xstream.useAttributeFor(Repository.class, "manager");
    xstream.useAttributeFor(Repository.class, "id");
    xstream.useAttributeFor(Repository.class, "name");
    xstream.useAttributeFor(Repository.class, "format");
    xstream.useAttributeFor(Repository.class, "proxyUrl");
    xstream.useAttributeFor(ArtifactId.class, "kind");
    xstream.useAttributeFor(ArtifactId.class, "id");
    xstream.useAttributeFor(Dependency.class, "id");
    xstream.useAttributeFor(Dependency.class, "direct");
    xstream.useAttributeFor(ScanMetadata.class, "commitHash");

    xstream.registerConverter(new IgnoreDefaultsPropertiesConverter());

    return xstream;
  }
}
