/*
 * Turns a Conda environment listing into text for the scan and drops any dependency whose name the
 * file visitor excludes. process first picks the format. An explicit spec file of package URLs is
 * rebuilt as an SBOM XML string of required library components with Conda package URLs. Any other
 * file has its lines trimmed to name=version and joined with newlines. The left value of the
 * returned pair records whether the explicit format was found.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.telralix.insight.scan.manifest.CondaDependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

public class CondaProcessor {

  private final FileVisitor fileVisitor;

  private final Logger log;

  private static final String EXPLICIT_LINE = "@EXPLICIT";

  /**
   * Used only to detect a name=version=build line such as numpy=1.21.0=py39h; a line with fewer
   * than two = signs never matches.
   */
  private static final Pattern CONDA_NON_EXPLICIT_PATTERN = Pattern.compile("(?<name>.+)=(?<version>.+)=(?<build>.+)$");

  public CondaProcessor(FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public Pair<Boolean, String> process(final TFile condaFile) {
    log.debug("Processing Conda file: {}", condaFile.getAbsolutePath());
    List<String> lines = FileUtils.readLines(condaFile);

    boolean isExplicitSpecFile = isExplicitSpecFile(lines);

    return Pair.of(isExplicitSpecFile,
        isExplicitSpecFile ? processExplicitSpecFile(lines) : processNonExplicitSpecFile(lines));
  }

  private String processExplicitSpecFile(List<String> lines) {
    List<Component> components = new ArrayList<>();
    for (String line : lines) {
      line = line.trim();
      // The @EXPLICIT marker and comment lines hold no dependency, and a null from fromUrl drops
      // the line.
      if (line.isEmpty() || canBeSkipped(line)) {
        continue;
      }
      CondaDependency dependency = CondaDependency.fromUrl(line);
      if (dependency != null && !isSensitive(dependency)) {
        addComponent(dependency, components);
      }
    }
    try {
      // Checked exceptions from building the XML are rethrown unchecked.
      return SbomUtils.createSbomXmlString(components);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * process the content of the file as if it is a 'non-explicit spec file'. Each dependency line is
   * reduced to `name=version`; empty lines, comments, invalid and sensitive dependencies are removed.
   */
  private String processNonExplicitSpecFile(List<String> lines) {
    // The list is edited in place through its iterator, so it must support remove and set.
    ListIterator<String> listIterator = lines.listIterator();

    while (listIterator.hasNext()) {
      String line = listIterator.next().trim();
      if (line.isEmpty() || isComment(line)) {
        listIterator.remove();
        continue;
      }
      // numpy=1.21.0=py39h becomes numpy=1.21.0, and numpy=1.21.0 passes through unchanged.
      String dependencyLine = getDependencyLine(line);
      CondaDependency dependency = CondaDependency.fromString(dependencyLine);
      if (dependency == null || isSensitive(dependency)) {
        listIterator.remove();
      }
      else {
        listIterator.set(dependencyLine);
      }
    }
    return toString(lines);
  }

  private void addComponent(CondaDependency dependency, List<Component> components) {
    try {
      Component component = SbomUtils.createLibraryComponent(dependency.getName(), dependency.getVersion());
      component.setPurl(SbomUtils.createCondaPackageUrl(dependency.getChannel(), dependency.getSubdir(),
          dependency.getName(), dependency.getVersion(), dependency.getBuild(), dependency.getType()));
      component.setScope(Component.Scope.REQUIRED);
      components.add(component);
    }
    catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the file conda.txt", e);
    }
  }

  /**
   * Returns {@code true} if the {@code @EXPLICIT} line appears before any `name=version=build` line.
   */
  private boolean isExplicitSpecFile(List<String> lines) {
    for (String s : lines) {
      String line = s.trim();
      Matcher matcher = CONDA_NON_EXPLICIT_PATTERN.matcher(line);
      if (EXPLICIT_LINE.equals(line)) {
        return true;
      }
      if (matcher.matches()) {
        return false;
      }
    }
    // When neither kind of line appears, as in an empty file, the non-explicit path is taken.
    return false;
  }

  private boolean isComment(String line) {
    return line.startsWith("#");
  }

  private boolean canBeSkipped(String line) {
    return line.startsWith(EXPLICIT_LINE) || isComment(line);
  }

  /**
   * for a given line, return a String like `name=version` (the build part is cut off)
   */
  private String getDependencyLine(String line) {
    int firstIndexOfSeparator = line.indexOf("=");
    if (firstIndexOfSeparator < 0) {
      return ""; // this line cannot and does not contain a valid dependency
    }
    int secondIndexOfSeparator = line.indexOf("=", firstIndexOfSeparator + 1);
    if (secondIndexOfSeparator < 0) {
      return line; // We have a dependency line, just no build number
    }
    return line.substring(0, secondIndexOfSeparator);
  }

  private boolean isSensitive(CondaDependency dependency) {
    if (!fileVisitor.includeResourceName(dependency.getName())) {
      log.debug("Not including Conda dependency '{}'.", dependency);
      return true;
    }
    return false;
  }

  /**
   * Each kept line gets a trailing newline, so an empty list gives an empty string.
   */
  private String toString(List<String> lines) {
    StringBuilder stringBuilder = new StringBuilder();
    for (String line : lines) {
      stringBuilder.append(line).append('\n');
    }
    return stringBuilder.toString();
  }
}
