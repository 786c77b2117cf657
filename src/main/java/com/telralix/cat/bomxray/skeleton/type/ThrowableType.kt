package com.telralix.cat.bomxray.skeleton.type

/**
 * Type of throwable classes.
 */
interface ThrowableType : Type
