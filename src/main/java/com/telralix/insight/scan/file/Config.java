/*
 * Turns a scan configuration into final settings for a file scan. These cover depth limits,
 * feature flags, directory and file path selectors, selectors that decide which archive and
 * resource names are hidden, and the set of hash types to compute. Each key is read once in the
 * constructor and falls back to its own default when unset.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.archive.CompoundSelector;
import com.telralix.insight.scan.archive.PathSelector;
import com.telralix.insight.scan.archive.RegexSelector;
import com.telralix.insight.scan.archive.Selector;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.util.EnumSet;
import java.util.Set;

public class Config
{

  public final int maxDepth;

  public final int maxSymlinkDepth;

  public final boolean nameHashes;

  public final boolean resourceDetails;

  public final boolean pomProperties;

  public final boolean fileSizes;

  public final boolean hashFiles;

  public final boolean anonymizeArtifactIds;

  public final boolean bowerScanningEnabled;

  public final boolean includeSha256;

  public final boolean excludeMavenDependencyManagement;

  public final Selector dirSelector;

  public final Selector fileSelector;

  public final Set<HashType> hashTypes;

  public final Selector hiddenResourceNamePathSelector;

  public final Selector hiddenArchiveNamesPathSelector;

  public final Selector proprietaryRegexSelector;

  public Config(final ScanConfiguration config) {
    // Negative values clamp to 0. An unset maxDepth means Integer.MAX_VALUE, and maxSymlinkDepth
    // defaults to 5.
    this.maxDepth = Math.max(0, config.getInteger(Integer.MAX_VALUE, "maxDepth"));
    this.maxSymlinkDepth = Math.max(0, config.getInteger(5, "maxSymlinkDepth"));
    this.resourceDetails = config.getBoolean(true, "resourceDetails");
    this.pomProperties = config.getBoolean(true, "pomProperties");
    this.fileSizes = config.getBoolean(true, "fileSizes");
    this.hashFiles = config.getBoolean(true, "hashFiles");
    this.anonymizeArtifactIds = config.getBoolean(true, "anonymizeArtifactIds");
    this.dirSelector = new PathSelector(config.getString("", "dirIncludes"), config.getString("**/.*", "dirExcludes"));
    this.fileSelector = new PathSelector(config.getString("", "fileIncludes"), config.getString("", "fileExcludes"));
    this.proprietaryRegexSelector = RegexSelector.forProprietaryRegexes(config.getString("", "proprietaryRegexes"));
    this.bowerScanningEnabled = config.getBoolean(false, "bowerScanningEnabled");
    this.includeSha256 = config.getBoolean(false, "includeSha256");
    this.excludeMavenDependencyManagement = config.getBoolean(false, "excludeMavenDependencyManagement");
    // Turning archiveNames off swaps the empty-pattern selector for one labelled all that has **
    // as its exclude pattern.
    if (config.getBoolean(true, "archiveNames")) {
      this.hiddenArchiveNamesPathSelector = new PathSelector("", "", "archiveNames");
    }
    else {
      this.hiddenArchiveNamesPathSelector = new PathSelector("", "**", "all");
    }
    // Uses proprietaryRegexSelector, so that field must be assigned above this line. Turning
    // resourceNames off uses the same ** exclude selector as archiveNames.
    if (config.getBoolean(true, "resourceNames")) {
      this.hiddenResourceNamePathSelector = new CompoundSelector("proprietaryPackages",
          PathSelector.forProprietaryPackages(config.getString("", "proprietaryPackages")), this.proprietaryRegexSelector);
    }
    else {
      this.hiddenResourceNamePathSelector = new PathSelector("", "**", "all");
    }
    this.nameHashes = config.getBoolean(true, "nameHashes");

    // Hash types stay empty unless hashFiles is true. In that case CONTENT is added, plus four
    // bytecode and signature types for hashJavaTypes and eight member types for
    // hashJavaTypeMembers. With hashFiles and hashJavaTypes true this gives five types;
    // hashJavaTypes alone gives none.
    this.hashTypes = EnumSet.noneOf(HashType.class);
    boolean hashJavaTypes = config.getBoolean(false, "hashJavaTypes");
    boolean hashJavaTypeMembers = config.getBoolean(false, "hashJavaTypeMembers");
    if (this.hashFiles) {
      this.hashTypes.add(HashType.CONTENT);
      if (hashJavaTypes) {
        this.hashTypes.add(HashType.BYTECODE);
        this.hashTypes.add(HashType.SIGNATURE);
        this.hashTypes.add(HashType.NOPKG_BYTECODE);
        this.hashTypes.add(HashType.NOPKG_SIGNATURE);
      }
      if (hashJavaTypeMembers) {
        this.hashTypes.add(HashType.TYPE);
        this.hashTypes.add(HashType.FIELD);
        this.hashTypes.add(HashType.METHOD);
        this.hashTypes.add(HashType.METHOD_SIGNATURE);
        this.hashTypes.add(HashType.NOPKG_TYPE);
        this.hashTypes.add(HashType.NOPKG_FIELD);
        this.hashTypes.add(HashType.NOPKG_METHOD);
        this.hashTypes.add(HashType.NOPKG_METHOD_SIGNATURE);
      }
    }
  }

}
