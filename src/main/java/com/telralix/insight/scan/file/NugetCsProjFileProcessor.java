/*
 * Parses a .csproj project with an XStream instance from NugetFactory and returns a CycloneDX SBOM
 * XML string of its references. Each item group is scanned for package references, assembly
 * references and COM references, in that order. Every candidate must pass a validity check and the
 * visitor's name filter before it becomes a library component with a NuGet package URL. Any
 * exception during parsing or SBOM generation, or a root element that isn't a Project, makes
 * process return null.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.telralix.insight.scan.file.nuget.model.COMReference;
import com.telralix.insight.scan.file.nuget.model.ItemGroup;
import com.telralix.insight.scan.file.nuget.model.NugetFactory;
import com.telralix.insight.scan.file.nuget.model.PackageReference;
import com.telralix.insight.scan.file.nuget.model.Project;
import com.telralix.insight.scan.file.nuget.model.Reference;
import com.thoughtworks.xstream.XStream;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NugetCsProjFileProcessor {

  private final Logger log = LoggerFactory.getLogger(NugetCsProjFileProcessor.class);
  private final FileVisitor fileVisitor;

  public NugetCsProjFileProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  /**
   * Processes a .csproj file and returns an SBOM XML listing its references.
   *
   * @param csProjFile The .csproj file.
   * @return The SBOM XML, or null if the file is blank or unsupported.
   */
  public String process(final TFile csProjFile) {
    log.debug("Processing .csproj file: {}", csProjFile.getAbsolutePath());

    // The file's text is obtained through FileScannerResultProcessor; a blank result ends
    // processing before any XML parsing.
    String joined = new FileScannerResultProcessor(log).process(csProjFile);

    if (StringUtils.isBlank(joined)) {
      return null;
    }

    XStream xStream = NugetFactory.newCsProjInstance();
    try {

      Object unmarshalled = xStream.fromXML(joined);
      // A document whose root maps to another type is treated as unsupported.
      if (!(unmarshalled instanceof Project)) {
        return null;
      }
      Project project = (Project) unmarshalled;
      List<Component> components = new ArrayList<>();

      List<ItemGroup> itemGroups = project.getItemGroups();
      if (itemGroups != null) {
        // Components are appended in group order and, within a group, in the order package,
        // assembly, then COM references.
        for (ItemGroup itemGroup : itemGroups) {
          processPackageReferences(components, itemGroup);
          processReferences(components, itemGroup);
          processComReferences(components, itemGroup);
        }
      }

      try {
        return SbomUtils.createSbomXmlString(components);
      } catch (ParserConfigurationException | GeneratorException e) {
        // The wrapped exception is caught by the outer handler, so SBOM generation failures also
        // end in a null return.
        throw new RuntimeException(e);
      }

    } catch (Exception e) {
      // Only the path is logged; the exception itself is not passed to the logger.
      log.debug("Skipping unsupported .csproj file {}", csProjFile.getAbsolutePath());
      return null;
    }
  }

  private void processReferences(final List<Component> components, final ItemGroup itemGroup) {
    List<Reference> references = itemGroup.getReferences();
    if (references != null) {
      for (Reference ref : references) {
        String name = ref.getName();
        String version = ref.getVersion();
        addComponentsIfValid(
            components,
            name,
            version,
           isValidReference(name, version));
      }
    }
  }

  private void processComReferences(final List<Component> components, final ItemGroup itemGroup) {
    List<COMReference> comReferences = itemGroup.getComReferences();
    if (comReferences != null) {
      for (COMReference ref : comReferences) {
        String include = ref.getInclude();
        String version = ref.getVersion();
        addComponentsIfValid(
            components,
            include,
            version,
           isValidReference(include, version));
      }
    }
  }

  private void processPackageReferences(
      final List<Component> components, final ItemGroup itemGroup) {
    List<PackageReference> packageReferences = itemGroup.getPackageReferences();
    if (packageReferences != null) {
      for (PackageReference ref : packageReferences) {
        String include = ref.getInclude();
        String version = ref.getVersion();
        addComponentsIfValid(
            components,
            include,
            version,
           isValidPackageReference(ref));
      }
    }
  }

  private void addComponentsIfValid(
      final List<Component> components,
      final String include,
      final String version,
      final Supplier<Boolean> checkValidReference) {
    // The && short-circuits, so the visitor's name filter is consulted only for references that
    // pass validation.
    if (checkValidReference.get() && isNotSensitiveContent(include)) {
      Component component = getComponent(include, version);
      if (component != null) {
        components.add(component);
      }
    } else {
      // Invalid references and names excluded by the visitor produce the same log message.
      log.debug("Excluding nuget dependency {}:{}", include, version);
    }
  }

  /**
   * Returned as a Supplier so the check runs inside addComponentsIfValid, before the name filter.
   */
  private Supplier<Boolean> isValidReference(final String name, final String version) {
    return () -> StringUtils.isNoneBlank(name, version);
  }

  private Supplier<Boolean> isValidPackageReference(
      final PackageReference packageReference) {
    // Rejects blank coordinates, floating versions such as "1.*", IncludeAssets "none" and
    // ExcludeAssets "all"; the comparisons are exact and case-sensitive, so "None" passes.
    return () -> {
      if (StringUtils.isAnyBlank(packageReference.getInclude(), packageReference.getVersion())) {
        return false;
      }

      if (isFloatingVersion(packageReference.getVersion())) {
        return false;
      }

      return !"none".equals(packageReference.getIncludeAssets())
          && !"all".equals(packageReference.getExcludeAssets());
    };
  }

  private boolean isNotSensitiveContent(final String componentName) {
   return fileVisitor.includeResourceName(componentName);
  }

  private boolean isFloatingVersion(final String version) {
    // Any '*' anywhere in the version marks it as floating.
    return version.contains("*");
  }

  private Component getComponent(final String name, final String version) {
    Component component = SbomUtils.createLibraryComponent(name, version);
    try {
      // The URL is built from the component's name and version rather than the raw inputs; a
      // MalformedPackageURLException drops the component.
      String packageUrl = SbomUtils.createNugetPackageUrl(component.getName(), component.getVersion());
      component.setPurl(packageUrl);
      return component;
    } catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the .csproj file", e);
      return null;
    }
  }
}
