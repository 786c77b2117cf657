package com.telralix.cat.bomxray.skeleton.type

/**
 * Type of no value, e.g. void.
 */
interface UnitType : Type
