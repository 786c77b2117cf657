/*
 * Copies each module-descriptor event of an ASM 6.0 replay into the ModuleData created by
 * Asm60ClassVisitor.visitModule: main class, packages, requires, exports, opens, uses and
 * provides. Every overridden callback forwards its arguments unchanged, in the order ASM reports
 * them. How ModuleData orders or hashes repeated entries is decided there.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.v60.ModuleVisitor;

public class Asm60ModuleVisitor
    extends ModuleVisitor
{
  private final ModuleData moduleData;

  Asm60ModuleVisitor(final int api, final ModuleData moduleData) {
    super(api);
    this.moduleData = moduleData;
  }

  @Override
  public void visitMainClass(final String mainClass) {
    moduleData.setMainClass(mainClass);
  }

  @Override
  public void visitPackage(final String packageName) {
    moduleData.addPackageName(packageName);
  }

  @Override
  public void visitRequire(final String module, final int access, final String version) {
    moduleData.addRequire(module, access, version);
  }

  @Override
  public void visitExport(final String packageName, final int access, final String... modules) {
    moduleData.addExport(packageName, access, modules);
  }

  @Override
  public void visitOpen(final String packageName, final int access, final String... modules) {
    moduleData.addOpen(packageName, access, modules);
  }

  @Override
  public void visitUse(final String service) {
    moduleData.addUse(service);
  }

  @Override
  public void visitProvide(final String service, final String... providers) {
    moduleData.addProvide(service, providers);
  }
}
