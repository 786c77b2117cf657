/*
 * Decides whether a namespace string is accepted by a configured pattern.
 */
package com.telralix.cat.bomxray.callflow

interface NamespaceMatcher {
    fun match(namespace : String) : Boolean
}
