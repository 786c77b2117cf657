/*
 * Collects one module's visit calls into a ModuleNode at the ASM6 API level and rewrites each
 * class name with normalizeName before ModuleNode stores it. Required modules, exports, opens and
 * packages go through ModuleNode's own methods unchanged.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.v60.Opcodes;
import org.objectweb.asm.v60.tree.ModuleNode;

import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeName;
import static com.telralix.insight.scan.hash.internal.asm.Relocation.normalizeNames;

/**
 * Module node whose class names (main class, services and providers) go through Relocation.
 * Module and package names are kept.
 */
public class Asm60RelocationModuleNode
    extends ModuleNode
{
  public Asm60RelocationModuleNode(final String name, final int access, final String version) {
    // The five list arguments start null, and ModuleNode creates each list when its first entry is
    // visited.
    super(Opcodes.ASM6, name, access, version, null, null, null, null, null);
  }

  @Override
  public void visitMainClass(final String mainClass) {
    super.visitMainClass(normalizeName(mainClass));
  }

  @Override
  public void visitUse(final String service) {
    super.visitUse(normalizeName(service));
  }

  @Override
  public void visitProvide(final String service, final String... providers) {
    super.visitProvide(normalizeName(service), normalizeNames(providers));
  }
}
