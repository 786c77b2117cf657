package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyclonedx.model.Component;

/**
 * Gemfile.lock: the gems under {@code specs:} of its GEM, GIT and PATH sections ({@code     rake (13.0.6)}); the
 * deeper-indented lines below a gem are its requirements, not installed gems.
 */
public class RubyGemsProcessor
    extends ComponentManifestProcessor
{
  /**
   * Exactly four spaces then a non-space: requirement lines, indented deeper, fail because the
   * name cannot start with white space; "    rake (13.0.6)" gives rake and 13.0.6.
   */
  private static final Pattern GEM = Pattern.compile(" {4}(?<name>[^\\s(]+) \\((?<version>[^)]+)\\)");

  public RubyGemsProcessor(final FileVisitor fileVisitor) {
    super(fileVisitor, "Gemfile.lock");
  }

  @Override
  void readComponents(final TFile file, final Map<String, Component> components) {
    boolean inSpecs = false;
    for (String line : FileUtils.readLines(file)) {
      // Any unindented line, a section header or an empty line, ends the specs block.
      if (!line.startsWith(" ")) {
        inSpecs = false;
      }
      else if (line.equals("  specs:")) {
        inSpecs = true;
      }
      else if (inSpecs) {
        Matcher matcher = GEM.matcher(line);
        if (matcher.matches()) {
          addComponent(components, "gem", null, matcher.group("name"), matcher.group("version"));
        }
      }
    }
  }
}
