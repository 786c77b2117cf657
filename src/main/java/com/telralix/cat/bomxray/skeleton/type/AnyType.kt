package com.telralix.cat.bomxray.skeleton.type

/**
 * Top of the reference types, e.g. java.lang.Object.
 */
interface AnyType : Type
