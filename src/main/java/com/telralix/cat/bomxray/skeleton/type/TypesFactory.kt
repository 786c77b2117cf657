/*
 * Single-method factory that supplies a Types system, the graph of types and their conversions.
 */
package com.telralix.cat.bomxray.skeleton.type

interface TypesFactory {
    fun create(): Types
}
