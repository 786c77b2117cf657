/*
 * Records a module declaration and its directives, each directive a string array whose first
 * element names its kind, and feeds them into the digest behind a "module" tag. Flags inside
 * directives are kept as decimal text, so each directive is hashed as one length-prefixed string
 * array.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.ArrayList;
import java.util.List;

/**
 * The module declaration of a module-info class, its directives in the order they were visited.
 */
public class ModuleData
{
  private final String name;

  private final int access;

  private final String version;

  /**
   * Set separately after construction; stays null, and is fed as -1, when never set.
   */
  private String mainClass;

  private final List<String[]> directives = new ArrayList<>();

  public ModuleData(final String name, final int access, final String version) {
    this.name = name;
    this.access = access;
    this.version = version;
  }

  public void setMainClass(final String mainClass) {
    this.mainClass = mainClass;
  }

  public void addPackageName(final String packageName) {
    directives.add(new String[]{"package", packageName});
  }

  public void addRequire(final String module, final int access, final String version) {
    // A null version stays as a null element and is fed as -1 inside the array.
    directives.add(new String[]{"requires", module, String.valueOf(access), version});
  }

  public void addExport(final String packageName, final int access, final String... modules) {
    directives.add(directive("exports", packageName, access, modules));
  }

  public void addOpen(final String packageName, final int access, final String... modules) {
    directives.add(directive("opens", packageName, access, modules));
  }

  public void addUse(final String service) {
    directives.add(new String[]{"uses", service});
  }

  public void addProvide(final String service, final String... providers) {
    // Makes room for kind and service plus the providers: addProvide("s", "a", "b") gives
    // {"provides", "s", "a", "b"}, and a null providers array leaves just the first two.
    String[] directive = new String[2 + (providers != null ? providers.length : 0)];
    directive[0] = "provides";
    directive[1] = service;
    if (providers != null) {
      System.arraycopy(providers, 0, directive, 2, providers.length);
    }
    directives.add(directive);
  }

  private static String[] directive(final String kind, final String packageName, final int access, final String[] modules) {
    // Same layout with the flags third: addExport("p", 0, "m") gives {"exports", "p", "0", "m"}.
    String[] directive = new String[3 + (modules != null ? modules.length : 0)];
    directive[0] = kind;
    directive[1] = packageName;
    directive[2] = String.valueOf(access);
    if (modules != null) {
      System.arraycopy(modules, 0, directive, 3, modules.length);
    }
    return directive;
  }

  void digest(final ClassFileDigest digest) {
    digest.update("module");
    digest.update(name);
    digest.update(access);
    digest.update(version);
    digest.update(mainClass);
    // The count separates the last directive from whatever is fed next.
    digest.update(directives.size());
    for (final String[] directive : directives) {
      digest.update(directive);
    }
  }
}
