package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Gopkg.lock (dep): its {@code [[projects]]}, each at its version, or at its revision when it has no version.
 */
class GoLockFileReader
    implements GoFileReader
{
  @Override
  public List<String[]> read(final String text) throws Exception {
    List<String[]> modules = new ArrayList<>();
    // A lock without a projects table yields an empty list.
    for (JsonNode project : new TomlMapper().readTree(text).path("projects")) {
      // A project without a version falls back to its revision, or to null when it has neither.
      String version = project.path("version").asText(project.path("revision").asText(null));
      // A project without a name gets null as its path, which the processor skips.
      modules.add(new String[]{project.path("name").asText(null), version});
    }
    return modules;
  }
}
