package com.telralix.insight.scan.file.nuget.model;

import com.telralix.insight.scan.model.io.IgnoreDefaultsPropertiesConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;

/**
 * Central class for creation of properly configured {@link XStream} instances for reading/writing nuget specific
 * xml structures.
 */
public class NugetFactory {
  /**
   * Create a Nuget specific xstream reader/writer that supports Nuget reading package.config files.
   *
   * @return an xstream configured to support Nuget xml
   */
  public static XStream newPackagesConfigInstance() {
    XStream xstream = getXStream();

    // Every type is denied first, so only the types allowed on the following lines can be built
    // from the XML.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.allowTypeHierarchy(Packages.class);
    xstream.allowTypeHierarchy(Package.class);
    //  allow the unmarshalling of this package
    xstream.setClassLoader(NugetFactory.class.getClassLoader());

    xstream.alias("packages", Packages.class);
    xstream.alias("package", Package.class);

    // Lets <package> children sit straight under <packages> with no wrapper element for the
    // "packages" field.
    xstream.addImplicitCollection(Packages.class, "packages");

    xstream.useAttributeFor(Package.class, "id");
    xstream.useAttributeFor(Package.class, "version");

    return xstream;
  }

  /**
   * Create a Nuget specific xstream reader/writer that supports Nuget reading .csproj files.
   *
   * @return an xstream configured to support Nuget xml
   */
  public static XStream newCsProjInstance() {
    XStream xstream = getXStream();

    // Every type is denied first, so only the csproj model types listed below can be built from
    // the XML.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.allowTypeHierarchy(Project.class);
    xstream.allowTypeHierarchy(ItemGroup.class);
    xstream.allowTypeHierarchy(PackageReference.class);
    xstream.allowTypeHierarchy(Reference.class);
    xstream.allowTypeHierarchy(COMReference.class);
    //  allow the unmarshalling of this package
    xstream.setClassLoader(NugetFactory.class.getClassLoader());

    xstream.alias("Project", Project.class);
    xstream.alias("ItemGroup", ItemGroup.class);
    xstream.alias("PackageReference", PackageReference.class);
    xstream.alias("Reference", Reference.class);
    xstream.alias("COMReference", COMReference.class);

    // Each implicit collection is tied to its element type, so the three child kinds of ItemGroup
    // land in separate lists.
    xstream.addImplicitCollection(Project.class, "itemGroups");
    xstream.addImplicitCollection(ItemGroup.class, "packageReferences", PackageReference.class);

    // Maps the capitalised XML attribute names onto the lower-case fields; useAttributeFor then
    // reads them as attributes, not child elements.
    xstream.aliasAttribute(PackageReference.class, "include", "Include");
    xstream.aliasAttribute(PackageReference.class, "version", "Version");
    xstream.useAttributeFor(PackageReference.class, "include");
    xstream.useAttributeFor(PackageReference.class, "version");
    xstream.aliasField("IncludeAssets", PackageReference.class, "includeAssets");
    xstream.aliasField("ExcludeAssets", PackageReference.class, "excludeAssets");

    xstream.addImplicitCollection(ItemGroup.class, "references", Reference.class);
    xstream.aliasAttribute(Reference.class, "include", "Include");
    xstream.useAttributeFor(Reference.class, "include");

    xstream.addImplicitCollection(ItemGroup.class, "comReferences", COMReference.class);
    xstream.aliasAttribute(COMReference.class, "include", "Include");
    xstream.aliasField("VersionMajor", COMReference.class, "versionMajor");
    xstream.aliasField("VersionMinor", COMReference.class, "versionMinor");

    // The converter is registered after the mappings it works alongside.
    xstream.registerConverter(new IgnoreDefaultsPropertiesConverter());

    return xstream;
  }

  private static XStream getXStream() {
    // The pure Java reflection provider builds objects through normal construction rather than
    // special instantiation.
    return new XStream(new PureJavaReflectionProvider(), new Xpp3Driver()) {
      @Override protected MapperWrapper wrapMapper(MapperWrapper next) {
        return new MapperWrapper(next) {
          /**
           * We do not want to marshal fields that are defined in Object.
           */
          @Override
          public boolean shouldSerializeMember(Class definedIn, String fieldName) {
            // Members declared on Object are never serialized; other classes fall back to the
            // default rule.
            return definedIn == Object.class ? false : super.shouldSerializeMember(definedIn, fieldName);
          }
        };
      }
    };
  }
}
