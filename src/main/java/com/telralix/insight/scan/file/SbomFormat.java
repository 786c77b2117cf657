package com.telralix.insight.scan.file;

/**
 * Serialisation of an SBOM file, named after its file extension.
 */
public enum SbomFormat {
  /**
   * Anything other than XML is read as JSON by the SBOM checks.
   */
  XML,
  JSON
}
