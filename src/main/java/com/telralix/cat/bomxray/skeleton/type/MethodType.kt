/*
 * Type of a method, made of its parameter types in order and its return type.
 */
package com.telralix.cat.bomxray.skeleton.type

interface MethodType : Type {
    val parameters: List<Type>
    val returns: Type
}
