package com.telralix.cat.bomxray.skeleton.type

/**
 * Type without values; the result of incompatible comparisons.
 */
interface NothingType : Type
