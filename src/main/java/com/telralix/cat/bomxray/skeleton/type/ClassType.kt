package com.telralix.cat.bomxray.skeleton.type

/**
 * Type of a class.
 */
interface ClassType : ReferenceType
