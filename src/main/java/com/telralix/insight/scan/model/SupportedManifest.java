/*
 * Ties each known manifest file name to the content type used for it, and offers lookup by exact
 * name plus a listing of every name. The static block runs once at class initialisation, after
 * every constant is built, and fills both the lookup map and the name list from values(), so no
 * further setup is needed before use. Several names share one type: package-lock.json,
 * npm-shrinkwrap.json, pnpm-lock.yaml and yarn.lock all resolve to NPM_FILE_SBOM, while
 * package.json gets JAVASCRIPT_PACKAGE_JSON.
 */
package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Supported manifests.
 */
public enum SupportedManifest
{
  ALPINE_MANIFEST("alpine.txt", ItemContentType.ALPINE_FILE),
  BOM_XML_MANIFEST("bom.xml", ItemContentType.SBOM),
  BOWER_MANIFEST("bower.json", ItemContentType.BOWER_FILE),
  CARGO_MANIFEST("Cargo.lock", ItemContentType.CARGO),
  CLAIRE_SCANNER_OUTPUT_MANIFEST("clair-scanner-output.json", ItemContentType.CLAIR_SCANNER),
  COCOA_PODS_MANIFEST("Podfile.lock", ItemContentType.COCOA_PODS),
  CONAN_FILE_TXT_MANIFEST("conanfile.txt", ItemContentType.CONAN_FILE),
  CONAN_INFO_TXT_MANIFEST("conaninfo.txt", ItemContentType.CONAN_FILE),
  CONAN_PY_MANIFEST("conanfile.py", ItemContentType.CONAN_FILE),
  CONDA_MANIFEST("conda.txt", ItemContentType.CONDA_FILE),
  CRAN_PACKAGES_MANIFEST("cran-installed.packages", ItemContentType.CRAN_PACKAGES_FILE),
  DEBIAN_MANIFEST("debian-packages.txt", ItemContentType.DEBIAN_FILE),
  DRUPAL_MANIFEST("drupal-components.csv", ItemContentType.DRUPAL_FILE),
  GO_LIST_MANIFEST("go.list", ItemContentType.GO_MODULE),
  GO_LOCK_MANIFEST("Gopkg.lock", ItemContentType.GO_MODULE),
  GO_MODULE_MANIFEST("go.sum", ItemContentType.GO_MODULE),
  JAVASCRIPT_PACKAGE_JSON_MANIFEST("package.json", ItemContentType.JAVASCRIPT_PACKAGE_JSON),
  NPM_PACKAGE_LOCK_MANIFEST("package-lock.json", ItemContentType.NPM_FILE_SBOM),
  NPM_SHRINKWRAP_MANIFEST("npm-shrinkwrap.json", ItemContentType.NPM_FILE_SBOM),
  MAVEN_POM_MANIFEST("pom.xml", ItemContentType.MAVEN_POM_FILE),
  GRADLE_BUILD_MANIFEST("build.gradle", ItemContentType.GRADLE_BUILD_FILE),
  PHP_COMPOSER_MANIFEST("composer.lock", ItemContentType.PHP_COMPOSER),
  PNPM_LOCK_MANIFEST("pnpm-lock.yaml", ItemContentType.NPM_FILE_SBOM),
  PYTHON_REQUIREMENTS_MANIFEST("requirements.txt", ItemContentType.PYTHON_REQUIREMENTS),
  POETRY_LOCK_MANIFEST("poetry.lock", ItemContentType.POETRY_LOCK),
  RUBY_GEMS_MANIFEST("Gemfile.lock", ItemContentType.RUBY_GEMS),
  YARN_LOCK_MANIFEST("yarn.lock", ItemContentType.NPM_FILE_SBOM),
  NUGET_PACKAGES_CONFIG_MANIFEST("packages.config", ItemContentType.NUGET_PACKAGES_CONFIG_FILE),
  YUM_PACKAGES_MANIFEST("yum-packages.txt", ItemContentType.YUM_PACKAGE_FILE),
  SWIFT_PACKAGE_MANIFEST("Package.resolved", ItemContentType.SWIFT_PACKAGE_FILE);

  /**
   * Filled only in the static block; a repeated filename would keep the later constant here while
   * the list held that name twice.
   */
  private static final Map<String, SupportedManifest> FILENAME_MAP = new HashMap<>();
  private static final List<String> filenameList;

  static {
    List<String> tempFilenameList = new ArrayList<>();
    for (SupportedManifest e : SupportedManifest.values()) {
      FILENAME_MAP.put(e.filename, e);
      tempFilenameList.add(e.filename);
    }
    // Wrapped read-only so callers of getListing cannot change the shared list; the names follow
    // constant declaration order.
    filenameList = Collections.unmodifiableList(tempFilenameList);
  }

  private final String filename;

  private final ItemContentType itemContentType;

  SupportedManifest(String filename, ItemContentType itemContentType) {
    this.filename = filename;
    this.itemContentType = itemContentType;
  }

  /**
   * Exact, case-sensitive match on the bare file name: "pom.xml" gives MAVEN_POM_MANIFEST, while
   * "POM.xml", "sub/pom.xml" or null give null, so callers must strip directories and handle a
   * null result.
   */
  public static SupportedManifest fromFilename(final String filename) {
    return FILENAME_MAP.get(filename);
  }

  public static List<String> getListing() {
    return filenameList;
  }

  public String getFilename() {
    return filename;
  }

  public ItemContentType getItemContentType() {
    return itemContentType;
  }
}
