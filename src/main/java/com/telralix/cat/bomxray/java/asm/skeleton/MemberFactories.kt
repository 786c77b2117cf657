package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.FieldDescriptor
import com.telralix.cat.bomxray.skeleton.FieldName
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodName

/**
 * Wraps a field name exactly as read from the class file.
 */
interface FieldNameFactory {
    fun create(name: String): FieldName
}

/**
 * Creates a field descriptor from its JVM form, e.g. `I` or `Ljava/lang/String;`.
 */
interface FieldDescriptorFactory {
    fun create(descriptor: String): FieldDescriptor
}

/**
 * Wraps a method name as read, e.g. <init> for constructors.
 */
interface MethodNameFactory {
    fun create(name: String): MethodName
}

/**
 * Creates a method descriptor from its JVM form, e.g. `(I)V`.
 */
interface MethodDescriptorFactory {
    fun create(descriptor: String): MethodDescriptor
}
