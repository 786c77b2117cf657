/*
 * Wraps a field's type so it can act as a member descriptor.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.type.Type

data class FieldDescriptor(val type: Type) : MemberDescriptor
