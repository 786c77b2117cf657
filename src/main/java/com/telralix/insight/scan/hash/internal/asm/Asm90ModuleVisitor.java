/*
 * Copies each module directive reported by ASM into the ModuleData that Asm90ClassVisitor stored
 * through setModule. These directives are the main class, packages, requires, exports, opens, uses
 * and provides. No filtering or name normalization happens here; values pass on exactly as the
 * reader supplies them.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.ModuleVisitor;

public class Asm90ModuleVisitor
    extends ModuleVisitor
{
  private final ModuleData moduleData;

  Asm90ModuleVisitor(final int api, ModuleData moduleData) {
    super(api);
    this.moduleData = moduleData;
  }

  @Override
  public void visitMainClass(String mainClass) {
    moduleData.setMainClass(mainClass);
  }

  @Override
  public void visitPackage(String packageName) {
    moduleData.addPackageName(packageName);
  }

  @Override
  public void visitRequire(final String module, final int access, final String version) {
    moduleData.addRequire(module, access, version);
  }

  @Override
  public void visitExport(String packageName, int access, String... modules) {
    // The varargs modules parameter reaches addExport as the array ASM delivered, and visitOpen
    // below does the same.
    moduleData.addExport(packageName, access, modules);
  }

  @Override
  public void visitOpen(String packageName, int access, String... modules) {
    moduleData.addOpen(packageName, access, modules);
  }

  @Override
  public void visitUse(String service) {
    moduleData.addUse(service);
  }

  @Override
  public void visitProvide(String service, String... providers) {
    moduleData.addProvide(service, providers);
  }

}
