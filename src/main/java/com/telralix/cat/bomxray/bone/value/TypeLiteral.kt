/*
 * Literal that holds a Type as its constant, passed to the Literal base.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.skeleton.type.Type

class TypeLiteral(value: Type) : Literal<Type>(value)
