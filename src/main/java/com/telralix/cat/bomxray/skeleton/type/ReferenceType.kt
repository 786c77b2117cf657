package com.telralix.cat.bomxray.skeleton.type

/**
 * Type that refers to an object: classes and arrays.
 */
interface ReferenceType : Type
