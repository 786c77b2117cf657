package com.telralix.insight.scan.file;

/**
 * The fields of a package.json that are read and sent on. Values keep the JSON shape Gson gives them (strings,
 * maps), since package.json files in the wild do not always hold the types npm documents.
 */
public class JavascriptScannerResult {

  /**
   * Set by Gson through reflection, since there are no setters; a field absent from the file stays
   * null.
   */
  private Object name;

  private Object version;

  private Object dependencies;

  private Object devDependencies;

  private Object optionalDependencies;

  public Object getName() {
    return name;
  }

  public Object getVersion() {
    return version;
  }

  public Object getDependencies() {
    return dependencies;
  }

  public Object getDevDependencies() {
    return devDependencies;
  }

  public Object getOptionalDependencies() {
    return optionalDependencies;
  }
}
