/*
 * Turns a Maven pom.xml into a CycloneDX SBOM XML string that lists its direct and managed
 * dependencies. The file is parsed with MavenXpp3Reader. Managed dependencies are either added to
 * the list or, when configuration excludes them, only used to fill in missing versions. Each
 * remaining dependency is filtered by scope, sensitivity and coordinate checks, has ${...}
 * placeholders resolved from the pom's own properties, and becomes a required library component
 * with a Maven package URL. Null is returned when the pom is skipped or declares no dependencies.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import groovy.lang.Tuple;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

public class MavenPomProcessor {

    private final Logger log;
    private final FileVisitor fileVisitor;
    /**
     * A dependency with no scope passes, because the list has no null entry.
     */
    private static final List<String> UNSUPPORTED_SCOPES = Arrays.asList("test", "provided");
    /**
     * The non-greedy group captures each placeholder name separately, so "${a}-${b}" yields a and
     * then b.
     */
    private final static Pattern PROPERTY_PATTERN = Pattern.compile("\\$\\{(.*?)}");


    public MavenPomProcessor(FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
        this.log = fileVisitor.log;
    }

    public String process(TFile file) {
        final String pomFilePath = file.getAbsolutePath();
        // Poms under a META-INF directory, typically inside an archive, are skipped unless the
        // licensed feature allows them.
        if (!shouldScanPomFilesInMetaInfDirectory() && isEmbeddedJarPomFile(pomFilePath)) {
            log.debug("Skipping embedded jar pom.xml file: {}", pomFilePath);
            return null;
        }
        log.debug("Processing pom.xml file: {}", pomFilePath);
        try (InputStream inputStream = new TFileInputStream(file)) {
            final Model model = new MavenXpp3Reader().read(inputStream);
            List<Dependency> dependencies = new ArrayList<>(model.getDependencies());
            if (model.getDependencyManagement() != null && !fileVisitor.getConfig().excludeMavenDependencyManagement) {
                dependencies.addAll(model.getDependencyManagement().getDependencies());
            }
            else if(fileVisitor.getConfig().excludeMavenDependencyManagement && model.getDependencyManagement() != null) {
                final HashMap<Tuple, String> componentVersionMappings = new HashMap<>();
                model.getDependencyManagement().getDependencies()
                        .stream().filter(this::isValidDependency)
                        .forEach(it -> componentVersionMappings
                                .put(new Tuple(new String[] {it.getGroupId(), it.getArtifactId()}), it.getVersion()));
                dependencies
                        .stream()
                        .filter(it -> isNotBlank(it.getGroupId())
                                && isNotBlank(it.getArtifactId())
                                && !isNotBlank(it.getVersion()))
                        .filter(it -> componentVersionMappings
                                .containsKey(new Tuple(new String[] {it.getGroupId(), it.getArtifactId()})))
                        .forEach(it -> it.setVersion(componentVersionMappings
                                .get(new Tuple(new String[] {it.getGroupId(), it.getArtifactId()}))));
            }
            // When every dependency is filtered out below, the result is an SBOM with no
            // components rather than null.
            if (!dependencies.isEmpty()) {
                final Set<Component> components = new LinkedHashSet<>();
                for (Dependency dependency : dependencies) {
                    // These checks see the raw values, so a version such as ${lib.version} passes
                    // here and is resolved afterwards.
                    if (isNotSensitiveContent(dependency) && !UNSUPPORTED_SCOPES.contains(dependency.getScope()) && isValidDependency(dependency)) {
                        resolveDependency(dependency, model.getProperties(), components);
                    }
                }
                return SbomUtils.createSbomXmlString(new ArrayList<>(components));
            }
            return null;
        } catch (Exception e) {
            // Any read, parse or SBOM failure is rethrown unchecked, which aborts processing of
            // this file.
            throw new RuntimeException(e);
        }
    }

    boolean shouldScanPomFilesInMetaInfDirectory() {
        final ScanSession scanSession = fileVisitor.getScanSession();
        if(scanSession.getLicensedFeatures() != null) {
            return scanSession.getLicensedFeatures().contains("scan-pom-files-in-meta-inf-directory");
        }
        return false;
    }

    boolean isEmbeddedJarPomFile(final String absolutePath) {
        return absolutePath.matches("(?i).*[\\\\/]META-INF([\\\\/].*)?[\\\\/]pom.xml");
    }

    private boolean isValidDependency(final Dependency dep) {
        return isNotBlank(dep.getArtifactId())
                && isNotBlank(dep.getGroupId())
                && isNotBlank(dep.getVersion())
                && isNotRange(dep.getVersion());
    }

    /**
     * Any bracket or parenthesis marks a range, such as [1.0,2.0), which excludes the dependency.
     */
    private boolean isNotRange(final String version) {
        return !StringUtils.containsAny(version, "[]()");
    }

    private void resolveDependency(final Dependency dependency, final Properties properties,
                                   final Set<Component> components) {
        final String artifactId = resolvePropertyValue(dependency.getArtifactId(), properties);
        final String groupId = resolvePropertyValue(dependency.getGroupId(), properties);
        final String version = resolvePropertyValue(dependency.getVersion(), properties);
        final String extension = resolvePropertyValue(dependency.getType(), properties);
        // A null from any resolution, caused by an undefined property, drops the dependency. The
        // name filter is applied again to the resolved coordinates.
        if (ObjectUtils.allNotNull(artifactId, groupId, version, extension)
                && fileVisitor.includeResourceName(groupId) && fileVisitor.includeResourceName(artifactId)) {
            final Component component = SbomUtils.createLibraryComponent(artifactId, version);
            component.setGroup(groupId);
            component.setScope(Component.Scope.REQUIRED);
            // A classifier that resolves to a blank value skips the dependency.
            if (dependency.getClassifier() != null) {
                final String classifier = resolvePropertyValue(dependency.getClassifier(), properties);
                if (isNotBlank(classifier)) {
                    addComponent(artifactId, groupId, version, extension, classifier, component, components);
                }
            } else {
                addComponent(artifactId, groupId, version, extension, null, component, components);
            }
        }
    }

    /**
     * Replaces every ${name} with the matching pom property, or returns null at the first
     * undefined one. Matches are found in the trimmed value but replaced in the original text, and
     * a replacement that itself contains ${...} is not expanded. For example, "${v}" with v=1.2
     * gives "1.2".
     */
    private String resolvePropertyValue(String value, final Properties properties) {
        if (value != null) {
            final Matcher matcher = PROPERTY_PATTERN.matcher(value.trim());
            while (matcher.find()) {
                final String match = matcher.group(0);
                final String propertyName = matcher.group(1);
                final String propertyValue = properties.getProperty(propertyName);
                if (propertyValue == null) {
                    return null;
                }
                value = value.replace(match, propertyValue);
            }
        }
        return value;
    }

    private boolean isNotSensitiveContent(final Dependency dependency) {
        return fileVisitor.includeResourceName(dependency.getGroupId()) && fileVisitor.includeResourceName(dependency.getArtifactId());
    }

    /**
     * Only null and empty count as blank, so a whitespace-only value passes.
     */
    private boolean isNotBlank(final String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * A MalformedPackageURLException is logged at debug level and the component is left out, so
     * one bad set of coordinates does not fail the whole pom.
     */
    private void addComponent(final String artifactId, final String groupId, final String version, final String extension, final String classifier, final Component component, final Set<Component> components) {

        try {
            component.setPurl(SbomUtils.createMavenPackageUrl(artifactId, groupId, version, extension, classifier));
            components.add(component);
        }
        catch (MalformedPackageURLException mue) {
            log.debug("Invalid coordinates found in the pom file", mue);
        }
    }
}
