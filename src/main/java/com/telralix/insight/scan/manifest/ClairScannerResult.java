/*
 * Gson fills these fields from the JSON keys named in SerializedName; only the vulnerability list
 * can be read back.
 */
package com.telralix.insight.scan.manifest;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * The report of clair-scanner ({@code clair-scanner-output.json}).
 */
public class ClairScannerResult
{
  @SerializedName("image")
  private String image;

  @SerializedName("unapproved")
  private List<String> unapproved;

  @SerializedName("vulnerabilities")
  private List<ClairScannerVulnerability> vulnerabilities;

  /**
   * Null when the report had no such key.
   */
  public List<ClairScannerVulnerability> getVulnerabilities() {
    return vulnerabilities;
  }
}
