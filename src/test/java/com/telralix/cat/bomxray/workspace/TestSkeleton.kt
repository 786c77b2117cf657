package com.telralix.cat.bomxray.workspace

import com.telralix.cat.bomxray.java.asm.skeleton.JavaClassNameFactory
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactoryImpl

/**
 * Class names from internal names or descriptors, made by the project's own factory.
 */
val TestNames = JavaClassNameFactory(JavaTypeFactoryImpl())
