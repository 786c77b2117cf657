/*
 * Lists the content kinds a scan item can hold, each tied to a short format string that the
 * constructor sets once and callers read through the public final field.
 */
package com.telralix.insight.scan.model;

/**
 * Possible content types of a {@link ScanItem}.
 */
public enum ItemContentType
{
  PYTHON_REQUIREMENTS("pypi"),
  POETRY_LOCK("pypi"),
  GO_MODULE("golang"),
  CLAIR_SCANNER("clair"),
  JAVASCRIPT_PACKAGE_JSON("npm"),
  SBOM("sbom"),
  SPDX("spdx"),
  CONAN_FILE("conan"),
  PHP_COMPOSER("composer"),
  RUBY_GEMS("gem"),
  COCOA_PODS("cocoapods"),
  CONDA_FILE("conda"),
  CONDA_EXPLICIT_FILE("conda"),
  CRAN_PACKAGES_FILE("cran"),
  CARGO("cargo"),
  BOWER_FILE("bower"),
  ALPINE_FILE("alpine"),
  DEBIAN_FILE("deb"),
  DRUPAL_FILE("drupal"),
  YUM_PACKAGE_FILE("rpm"),
  NPM_FILE("npm"),
  NPM_FILE_SBOM("npm_sbom"),
  NUGET_CSPROJ_FILE("nuget"),
  NUGET_PACKAGES_CONFIG_FILE("nuget"),
  MAVEN_POM_FILE("maven"),
  GRADLE_BUILD_FILE("maven"),
  TERRAFORM_PLAN_JSON("terraform"),
  SWIFT_PACKAGE_FILE("swift"),
  IAC_FILE("iac"),
  CONTAINER_URI("container"),
  AI_INDEX_FILE("ai_index");

  /**
   * Not unique across constants: PYTHON_REQUIREMENTS and POETRY_LOCK both give "pypi", as do other
   * pairs, so a format string cannot be turned back into a single constant.
   */
  public final String format;

  ItemContentType(String format) {
    this.format = format;
  }
}
