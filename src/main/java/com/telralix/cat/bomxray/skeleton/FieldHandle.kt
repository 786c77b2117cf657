/*
 * A field reference held as a value; two handles are equal when their qualifiers, owner, name and
 * descriptor all are.
 */
package com.telralix.cat.bomxray.skeleton

data class FieldHandle(
    override val qualifiers: Qualifiers,
    override val owner: ClassName,
    override val name: FieldName,
    override val descriptor: FieldDescriptor
) : MemberHandle<FieldName, FieldDescriptor>
