package com.telralix.cat.bomxray.skeleton

/**
 * Type part of a member: {@link FieldDescriptor} or {@link MethodDescriptor}.
 */
interface MemberDescriptor
