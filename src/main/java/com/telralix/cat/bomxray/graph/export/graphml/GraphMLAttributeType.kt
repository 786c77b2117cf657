/*
 * GraphML attribute types, each holding its exact lower-case `attr.type` text in value.
 */
package com.telralix.cat.bomxray.graph.export.graphml

/**
 * The GraphML `attr.type` values.
 */
enum class GraphMLAttributeType(val value: String) {
    BOOLEAN("boolean"),
    INT("int"),
    LONG("long"),
    FLOAT("float"),
    DOUBLE("double"),
    STRING("string"),
}
