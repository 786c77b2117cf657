package com.telralix.cat.bomxray.skeleton.type

/**
 * Type of the null reference.
 */
interface NullType : Type
