package com.telralix.cat.bomxray.skeleton.type

/**
 * Boolean primitive.
 */
interface BooleanType : Type
