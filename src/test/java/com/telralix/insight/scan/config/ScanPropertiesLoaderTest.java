/*
 * resolveAliases expands "allData" into the individual data settings set to "true". A setting
 * given explicitly, such as fileSizes=false, keeps its value.
 */
package com.telralix.insight.scan.config;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScanPropertiesLoaderTest
{
  @Test
  void allDataTurnsOnTheDataSettingsAndKeepsExplicitOnes() {
    Properties props = new Properties();
    props.setProperty("allData", "true");
    props.setProperty("fileSizes", "false");

    new ScanPropertiesLoader().resolveAliases(props);

    assertEquals("true", props.getProperty("archiveNames"));
    assertEquals("true", props.getProperty("resourceNames"));
    assertEquals("true", props.getProperty("hashFiles"));
    assertEquals("false", props.getProperty("fileSizes"));
    // anonymizeArtifactIds ends up "false" even though it was never set.
    assertEquals("false", props.getProperty("anonymizeArtifactIds"));
  }
}
