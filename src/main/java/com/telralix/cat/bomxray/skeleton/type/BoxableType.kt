package com.telralix.cat.bomxray.skeleton.type

/**
 * Type with a reference type that boxes its values, e.g. int and java.lang.Integer.
 */
interface BoxableType : Type {
    /**
     * Example: for boolean, boxType is java.lang.Boolean.
     */
    val boxType: Type
}
