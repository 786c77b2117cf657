package com.telralix.cat.bomxray.workspace

import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.type.ClassType
import com.telralix.cat.bomxray.skeleton.type.TypeSupport

/**
 * Test helpers: class names from internal names or descriptors, and a class type.
 */
object TestNames : ClassNameFactory {
  override fun create(descriptorOrInternalName: String): ClassName {
    val internal = if (descriptorOrInternalName.endsWith(";")) descriptorOrInternalName.drop(1).dropLast(1) else descriptorOrInternalName
    val name = internal.replace('/', '.')
    return ClassName(name, internal, "L$internal;", name.substringBeforeLast('.', "").ifEmpty { null })
  }

  override fun create(type: ClassType) = create(type.name.replace('.', '/'))
}

class TestClassType(name: String) : TypeSupport(name), ClassType
