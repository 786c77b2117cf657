package com.telralix.nexus.git.utils;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class VersionRemediationTitleGeneratorTest
{
  private final VersionRemediationTitleGenerator generator = new VersionRemediationTitleGenerator();

  private static ComponentIdentifier maven(final String groupId) {
    return id("maven", Map.of("groupId", groupId, "artifactId", "lib", "version", "1.0"));
  }

  private static ComponentIdentifier id(final String format, final Map<String, String> coordinates) {
    ComponentIdentifier identifier = new ComponentIdentifier();
    identifier.setFormat(format);
    identifier.setCoordinates(coordinates);
    return identifier;
  }

  @Test
  void namesTheBranchAfterTheLabelledParts() {
    assertEquals("fix/org.example/lib/1.0-to-2.0",
        generator.generateBranchNameForVersionRemediation("/fix/", maven("org.example"), "2.0"));
    assertEquals("requests/2.31-to-2.32",
        generator.generateBranchNameForVersionRemediation(null,
            id("pypi", Map.of("name", "requests", "version", "2.31")), "2.32"));
  }

  @Test
  void removesBannedSequencesAndControlCharacters() {
    String name = generator.generateBranchNameForVersionRemediation("fix", maven("org..ex:am\tple"), "2.0~1");
    assertEquals("fix/orgexample/lib/1.0-to-2.01", name);
    GitBranchNameValidator.validate(name);
    assertThrows(IllegalArgumentException.class, () -> GitBranchNameValidator.validate("fix/a:b"));
    assertThrows(IllegalArgumentException.class, () -> GitBranchNameValidator.validate("fix/a\u0001b"));
  }

  @Test
  void abbreviatesLongPartsAndTitles() {
    assertEquals("o.e.lib/lib/1.0-to-2.0",
        new VersionRemediationTitleGenerator(7, 100).generateBranchNameForVersionRemediation("", maven("org.example.lib"), "2.0"));
    assertEquals("fix/org.e_",
        new VersionRemediationTitleGenerator(50, 10).generateBranchNameForVersionRemediation("fix", maven("org.example"), "2.0"));
  }

  @Test
  void rejectsIncompleteInput() {
    assertEquals("ComponentIdentifier is required", assertThrows(NullPointerException.class,
        () -> generator.generateBranchNameForVersionRemediation("fix", null, "2.0")).getMessage());
    assertEquals("Component coordinates are required", assertThrows(IllegalArgumentException.class,
        () -> generator.generateBranchNameForVersionRemediation("fix", id("maven", Map.of()), "2.0")).getMessage());
    assertEquals("Component format is required", assertThrows(NullPointerException.class,
        () -> generator.generateBranchNameForVersionRemediation("fix", id(null, Map.of("a", "b")), "2.0")).getMessage());
    assertEquals("Version is required", assertThrows(IllegalArgumentException.class,
        () -> generator.generateBranchNameForVersionRemediation("fix", maven("g"), "")).getMessage());
  }
}
