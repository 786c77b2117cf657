/*
 * Parses the file's text with the parser NugetFactory provides for packages.config and adds the id
 * and version of each listed package as a nuget component. A document that parses to something
 * other than Packages, or has no package list, adds nothing.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.file.nuget.model.NugetFactory;
import com.telralix.insight.scan.file.nuget.model.Package;
import com.telralix.insight.scan.file.nuget.model.Packages;

import de.schlichtherle.truezip.file.TFile;

import java.util.Map;

import org.cyclonedx.model.Component;

/**
 * packages.config: each {@code <package id="..." version="..."/>} as a NuGet package.
 */
public class NugetPackagesConfigProcessor
    extends ComponentManifestProcessor
{
  public NugetPackagesConfigProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "packages.config");
  }

  @Override
  void readComponents(final TFile file, final Map<String, Component> components) {
    Object unmarshalled = NugetFactory.newPackagesConfigInstance().fromXML(readText(file));
    if (!(unmarshalled instanceof Packages) || ((Packages) unmarshalled).getPackages() == null) {
      return;
    }
    for (Package nugetPackage : ((Packages) unmarshalled).getPackages()) {
      // The namespace is passed as null, since a NuGet id has no group part.
      addComponent(components, "nuget", null, nugetPackage.getId(), nugetPackage.getVersion());
    }
  }
}
