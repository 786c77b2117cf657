/*
 * Accepts namespaces that start with the prefix, so "com.a" also matches "com.ab".
 */
package com.telralix.cat.bomxray.callflow

class PrefixMatcher(private val prefix: String) : NamespaceMatcher {
    override fun match(namespace: String): Boolean {
        return namespace.startsWith(prefix)
    }
}
