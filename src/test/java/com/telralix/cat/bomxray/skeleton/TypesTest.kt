/*
 * Builds a small type graph by hand with TypeGraphBuilder and checks how Types answers
 * compatibility. Compatibility follows widen, box and extends edges in their stated direction, but
 * never narrow edges and never an edge in reverse. A widening added while includeWiden is off does
 * not make its types compatible. typeClasses reports the node classes the schema holds.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.schema.Schema
import com.telralix.cat.bomxray.graph.schema.create
import com.telralix.cat.bomxray.skeleton.type.Box
import com.telralix.cat.bomxray.skeleton.type.Compatible
import com.telralix.cat.bomxray.skeleton.type.Extends
import com.telralix.cat.bomxray.skeleton.type.Narrow
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.TypeGraphBuilder
import com.telralix.cat.bomxray.skeleton.type.TypeSupport
import com.telralix.cat.bomxray.skeleton.type.Types
import com.telralix.cat.bomxray.skeleton.type.Unbox
import com.telralix.cat.bomxray.skeleton.type.Widen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * A minimal type registered in the schema below as a node under the label Type.
 */
@Node("Type")
class SimpleType(name: String) : TypeSupport(name)

class TypesTest {
  private fun type(name: String) = SimpleType(name)

  @Test
  fun `compatibility follows widen, box and extends edges but not narrowing`() {
    val graph = MutableGraph.create<Type, EdgeEntity> {
      directed = true
      // Self loops and parallel edges are allowed, so repeated or reflexive relations can be added
      // without error.
      allowSelfLoops = true
      allowParallelEdges = true
      schema = Schema.create {
        node(SimpleType::class)
        // Each relation the builder adds needs its edge class registered here.
        listOf(Compatible::class, Extends::class, Widen::class, Narrow::class, Box::class, Unbox::class).forEach { edge(it) }
      }
    }
    val builder = TypeGraphBuilder(graph)
    builder.widen(type("int"), type("long"))
    builder.narrow(type("long"), type("int"))
    builder.box(type("int"), type("java.lang.Integer"))
    builder.extends_(type("java.lang.Integer"), type("java.lang.Object"))
    // With includeWiden off, the short-to-int widening that follows leaves short incompatible with
    // int, as the last compatibility check shows.
    builder.includeWiden = false
    builder.widen(type("short"), type("int"))

    val types = object : Types(builder.build()) {}

    assertTrue(types.isCompatible(type("int"), type("long")))
    // int boxes to Integer, which extends Object, so compatibility chains across two edges.
    assertTrue(types.isCompatible(type("int"), type("java.lang.Object")))
    // The narrow edge from long to int exists but is not followed.
    assertFalse(types.isCompatible(type("long"), type("int")))
    // Edges are not followed backwards from Object to int.
    assertFalse(types.isCompatible(type("java.lang.Object"), type("int")))
    assertFalse(types.isCompatible(type("short"), type("int")))
    // SimpleType is the only node class the schema registers.
    assertEquals(listOf(SimpleType::class), types.typeClasses.toList())
  }
}
