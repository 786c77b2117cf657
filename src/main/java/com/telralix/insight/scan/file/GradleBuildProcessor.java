/*
 * Reads the build file into a model, collects the properties it assigns, then keeps each external
 * dependency of a compile scope configuration whose group, name and version resolve to fixed
 * values. Each kept dependency becomes a required Maven component keyed by its package URL in the
 * shared map. Property references are substituted by resolve, and any dependency that ends without
 * a fixed version, with an excluded name, or with coordinates that make no valid package URL is
 * logged and skipped without stopping the rest.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.ExternalDependency;
import com.telralix.insight.scan.tools.manifests.gradle.model.Property;
import com.telralix.insight.scan.tools.manifests.gradle.parser.GroovyBuildFileReader;

import de.schlichtherle.truezip.file.TFile;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.Component;

/**
 * build.gradle: the module dependencies of the compile scope configurations as Maven packages. Versions that name
 * a property ({@code $v}, {@code ${v}}) take the value the build file assigns to it; dependencies whose version stays
 * unknown or is a range or dynamic version are left out.
 */
public class GradleBuildProcessor
    extends ComponentManifestProcessor
{
  /**
   * Group 1 matches the braced form and group 2 the bare form: "${springVersion}" yields
   * "springVersion", "$kotlin.version" yields "kotlin.version".
   */
  private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}|\\$([A-Za-z_][\\w.]*)");

  public GradleBuildProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "build.gradle");
  }

  @Override
  void readComponents(final TFile file, final Map<String, Component> components) throws Exception {
    BuildModel model = new GroovyBuildFileReader().read(file);
    // A name assigned more than once keeps the value read last, since put replaces the earlier
    // one.
    Map<String, String> properties = new HashMap<>();
    for (Property property : model.getProperties()) {
      properties.put(property.getName(), property.getValue());
    }
    for (ExternalDependency dependency : model.getDependencies()) {
      if (!model.getCompileScopeConfigurations().contains(dependency.getConfigurationName())) {
        continue;
      }
      String group = resolve(dependency.getGroup(), properties);
      String name = resolve(dependency.getName(), properties);
      String version = dependency.getVersion() == null ? null
          : resolve(dependency.getVersion().getEffectiveVersion(), properties);
      // Blank covers versions left null by a missing or unresolved property; the character check
      // drops ranges and dynamic versions such as "[1.0,2.0)" or "1.+".
      if (StringUtils.isAnyBlank(group, name, version) || StringUtils.containsAny(version, "[]()+")) {
        log.debug("Skipping Gradle dependency without a fixed version: {}:{}:{}", group, name, version);
        continue;
      }
      // Both the group and the name must pass the visitor's filter.
      if (!fileVisitor.includeResourceName(group) || !fileVisitor.includeResourceName(name)) {
        log.debug("Not including Gradle dependency '{}:{}'.", group, name);
        continue;
      }
      Component component = SbomUtils.createLibraryComponent(name, version);
      component.setGroup(group);
      component.setScope(Component.Scope.REQUIRED);
      try {
        // Without an extension the artifact is taken as a jar; the classifier may resolve to null.
        String extension = dependency.getExtension() == null ? "jar" : resolve(dependency.getExtension(), properties);
        component.setPurl(SbomUtils.createMavenPackageUrl(name, group, version, extension,
            resolve(dependency.getClassifier(), properties)));
        // Keyed by package URL, so the first dependency with the same coordinates wins.
        components.putIfAbsent(component.getPurl(), component);
      }
      catch (MalformedPackageURLException e) {
        // A malformed package URL skips only this dependency.
        log.debug("Invalid coordinates found in the build.gradle file", e);
      }
    }
  }

  /**
   * Replaces each property reference by its value; null when a referenced property is not assigned in the file.
   */
  private String resolve(final String value, final Map<String, String> properties) {
    if (value == null) {
      return null;
    }
    Matcher matcher = PROPERTY.matcher(value);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
      // The "project." prefix is dropped, so "${project.v}" and "$v" both look up "v".
      String replacement = properties.get(StringUtils.removeStart(name, "project."));
      if (replacement == null) {
        // One unknown reference voids the whole value: "${a}-${b}" with b unassigned gives null,
        // and the dependency is then skipped.
        return null;
      }
      // Quoting keeps any "$" or "\" in the value literal.
      matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
    }
    // Text after the last reference is kept: "1.${minor}.0" with minor = 2 gives "1.2.0".
    matcher.appendTail(result);
    return result.toString();
  }
}
