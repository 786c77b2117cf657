package com.telralix.cat.bomxray.skeleton.type

/**
 * Signed integral primitive, e.g. byte, short, int, long.
 */
interface SignedIntegralType : Type
