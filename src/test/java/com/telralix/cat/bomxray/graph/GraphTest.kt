/*
 * Tests for the graph library, all built on one fixture graph: three Method nodes a -> b -> c
 * joined by Calls edges under a schema. Every test calls graph() for a fresh copy, then checks one
 * area against exact expected values: reachability, dominators, traversal, the type index, change
 * listeners, schema rules, tags, DOT and GraphML export, JSON round trips or the metrics task.
 * JUnit 5 creates a new GraphTest instance for each test, so tags set on a in one test do not
 * carry over to the others.
 */
package com.telralix.cat.bomxray.graph

import com.codahale.metrics.MetricRegistry
import com.fasterxml.jackson.annotation.JsonIgnore
import com.google.common.graph.EndpointPair
import com.google.common.graph.NetworkBuilder
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute
import com.telralix.cat.bomxray.graph.export.dot.DotAttribute
import com.telralix.cat.bomxray.graph.export.dot.DotExporterFactorySupport
import com.telralix.cat.bomxray.graph.export.graphml.GraphMLRenderer
import com.telralix.cat.bomxray.graph.guava.MutableNetworkGraph
import com.telralix.cat.bomxray.graph.index.TypeCollector
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.jackson.GraphDocument
import com.telralix.cat.bomxray.graph.metrics.CaptureBasicGraphMetricsTask
import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.Entity
import com.telralix.cat.bomxray.graph.schema.EntityAttribute
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.schema.Schema
import com.telralix.cat.bomxray.graph.schema.create
import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.TaggableNode
import com.telralix.cat.bomxray.graph.tag.getTag
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.graph.tag.untag
import com.telralix.cat.bomxray.graph.transform.EntityFilterGraphTransform
import com.telralix.cat.bomxray.graph.transform.TagPrefixPredicate
import com.telralix.cat.bomxray.graph.transform.transform
import java.io.StringWriter
import java.util.function.BiFunction
import kotlin.reflect.full.isSuperclassOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Has two labels, which the exporters render as ":Method:Callable"; toString gives the name so
 * failed assertions print readable node lists.
 */
@Node("Method", "Callable")
class Method(val name: String) : TaggableNode() {
  override fun toString() = name
}

/**
 * A node with no fields; the tests use it as a disconnected second component and as a start node
 * that the schema forbids for Calls.
 */
@Node("Label")
class Label : TaggableNode()

/**
 * Implements Taggable so the tag test can tag a Calls edge and the tag filter can select it.
 */
@Edge("CALLS")
class Calls : EdgeEntity, Taggable {
  /**
   * Jackson's JsonIgnore on the getter keeps this map out of serialized JSON.
   */
  @get:JsonIgnore
  override val attributes: MutableMap<String, EntityAttribute> = mutableMapOf()
}

/**
 * Jumps is never registered in the schema, so schemaRejectsWhatItDoesNotAllow expects adding one
 * to throw.
 */
@Edge("JUMPS")
class Jumps : EdgeEntity {
  @get:JsonIgnore
  override val attributes: MutableMap<String, EntityAttribute> = mutableMapOf()
}

class GraphTest {
  /**
   * These are shared fields rather than locals so each test can name the fixture's nodes directly.
   */
  private val a = Method("a")
  private val b = Method("b")
  private val c = Method("c")

  /** a -> b -> c, each edge a [Calls]; the schema knows Method, Label and Calls, and Calls may not start at a Label. */
  private fun graph(): MutableGraph<NodeEntity, EdgeEntity> = MutableGraph.create<NodeEntity, EdgeEntity> {
    schema = Schema.create {
      node(Method::class)
      node(Label::class)
      edge(Calls::class) { it.endpoints { nodeU = isa(Method::class) } }
    }
    // Indexes only subclasses of Entity and skips Any, so find(Entity::class) counts nodes plus
    // edges: 3 + 2 = 5 on the fixture.
    types = TypeIndex(TypeCollector.Builder().filter { it != Any::class && Entity::class.isSuperclassOf(it) }.build())
  }.apply {
    listOf(a, b, c).forEach { addNode(it) }
    addEdge(a, b, Calls())
    addEdge(b, c, Calls())
  }

  @Test
  fun reachabilityThroughViewsAndCopies() {
    val g = graph()
    assertTrue(g.isReachable(a, c))
    assertFalse(g.isReachable(c, a))
    assertTrue(g.transpose().isReachable(c, a))
    // The subgraph on {a, c} drops b and both of its edges, so no path from a to c remains.
    assertFalse(g.subgraph(setOf(a, c)).isReachable(a, c))
    assertEquals(1, g.extract(sequenceOf(a, b)).edgeCount)
    // Method("x") is not in the graph, so only c, which a reaches, comes back.
    assertEquals(setOf(c), g.reachableSubset(a, setOf(c, Method("x"))))
    // A heuristic that always returns 0 makes the A* search behave like a plain shortest-path
    // search, which still finds c.
    assertTrue(g.isReachableAStar(sequenceOf(a), setOf(c)) { 0 })
  }

  @Test
  fun dominatorsOfADiamond() {
    // Adding d makes a diamond: a -> b -> c and a -> d -> c.
    val g = graph()
    val d = Method("d")
    g.addNode(d)
    g.addEdge(a, d, Calls())
    g.addEdge(d, c, Calls())
    val dominators = g.dominance(a)
    // c can be reached through b or through d, so only a dominates it.
    assertEquals(a, dominators.immediateDominator(c))
    assertEquals(a, dominators.immediateDominator(b))
    // b dominates c's predecessor b but not c itself, so c is in b's frontier.
    assertEquals(setOf(c), dominators.dominanceFrontierMap()[b])
    assertTrue(dominators.dominatorTree(false).hasEdgeConnecting(a, c))
  }

  @Test
  fun dominatorsWithAnUnreachedPredecessorAndBackEdgesToTheRoot() {
    // x points into c but cannot be reached from the root a, so it must not affect c's dominators;
    // c -> a and b -> a are back edges to the root.
    val g = graph()
    val x = Method("x")
    g.addNode(x)
    g.addEdge(x, c, Calls())
    g.addEdge(c, a, Calls())
    g.addEdge(b, a, Calls())
    val dominators = g.dominance(a)
    // The only path from a to c runs through b, so b dominates c.
    assertEquals(b, dominators.immediateDominator(c))
    // c's successor a is not strictly dominated by c, so a is in c's frontier.
    assertEquals(setOf(a), dominators.dominanceFrontierMap()[c])
  }

  @Test
  fun cyclesDepthFirstOrderAndConnectivity() {
    val g = graph()
    // The Label node has no edges, so the graph has two connected sets: {a, b, c} and {label}.
    g.addNode(Label())
    assertEquals(listOf(a, b, c), g.depthFirstIterator(a).toList())
    assertEquals(2, ConnectivityInspector(g).connectedSets.size)
    assertFalse(g.hasCycle())
    g.addEdge(c, a, Calls())
    assertTrue(g.hasCycle())
  }

  @Test
  fun typeIndexFollowsAddsAndRemovals() {
    val g = graph()
    // Results follow insertion order.
    assertEquals(listOf(a, b, c), g.types.find<Method>().toList())
    assertEquals(5, g.types.find(Entity::class).count())
    // Removing b also removes both of its Calls edges, so the index then holds no Calls at all.
    g.removeNode(b)
    assertEquals(listOf(a, c), g.types.find<NodeEntity>().toList())
    assertEquals(0, g.types.find<Calls>().count())
    assertEquals(0, g.edgeCount)
  }

  @Test
  fun countsStartFromTheWrappedGraphAndDropEdgesRemovedWithANode() {
    // The dominator tree of the chain a -> b -> c is the same chain, so it has 3 nodes and 2
    // edges; its edges are EndpointPairs, not Calls.
    val tree = graph().dominance(a).dominatorTree(false)
    assertEquals(3 to 2, tree.nodeCount to tree.edgeCount)
    val removed = mutableListOf<Any>()
    tree.addListener(object : GraphListener<NodeEntity, EndpointPair<NodeEntity>> {
      override fun nodeAdded(node: NodeEntity) {}
      override fun nodeRemoved(node: NodeEntity) { removed.add(node) }
      override fun edgeAdded(nodeU: NodeEntity, nodeV: NodeEntity, edge: EndpointPair<NodeEntity>) {}
      override fun edgeRemoved(edge: EndpointPair<NodeEntity>) { removed.add(edge) }
    })
    // Removing b should report both of its incident edges and b itself; toSet() ignores the order
    // of the calls.
    tree.removeNode(b)
    assertEquals(2 to 0, tree.nodeCount to tree.edgeCount)
    assertEquals(setOf(EndpointPair.ordered(a, b), EndpointPair.ordered(b, c), b), removed.toSet())
    val network = NetworkBuilder.directed().build<NodeEntity, EdgeEntity>().apply { addEdge(a, b, Calls()) }
    // Wrapping a Guava network that already holds one edge must report 2 nodes and 1 edge from the
    // start, without any adds through the wrapper.
    assertEquals(2 to 1, MutableNetworkGraph(network).let { it.nodeCount to it.edgeCount })
  }

  @Test
  fun schemaRejectsWhatItDoesNotAllow() {
    val g = graph()
    val label = Label()
    g.addNode(label)
    assertThrows(IllegalArgumentException::class.java) { g.addEdge(a, c, Jumps()) }
    assertThrows(IllegalArgumentException::class.java) { g.addEdge(label, a, Calls()) }
    // a is already in the graph; addNode throws on a duplicate, while maybeAddNode returns false.
    assertThrows(IllegalArgumentException::class.java) { g.addNode(a) }
    assertFalse(g.maybeAddNode(a))
    // a -> b already has a Calls edge; a -> c does not, so that edge is added.
    assertFalse(g.maybeAddEdgeOfType(a, b, Calls()))
    assertTrue(g.maybeAddEdgeOfType(a, c, Calls()))
  }

  @Test
  fun tagsAndTagFilterTransform() {
    val g = graph()
    a.tag(Tag.of("df:def", 1), Tag.of("scope"))
    // A second value for "df:def" does not replace the first one, so the next line still reads
    // "1".
    a tag Tag.of("df:def", 2)
    assertEquals("1", a.getTag(Tag.of("df:def")).value)
    // untag returns the receiver, so hasTag can be chained onto it; the check passes because
    // "df:def" is still present, even though "scope" is gone.
    assertTrue(a.untag(Tag.of("scope")).hasTag(Tag.of("scope"), Tag.of("df:def")))
    assertFalse(a.hasTag(Tag.of("scope")))
    g.edgeConnectingOrNull(b, c)!!.let { (it as Calls).tag(Tag.of("df:flow")) }

    // Only the b -> c edge carries a "df:" tag, so the result keeps all three nodes but only that
    // edge.
    val filtered = g.transform(EntityFilterGraphTransform(TagPrefixPredicate("df:*")))
    assertEquals(setOf(a, b, c), filtered.nodeSet())
    assertEquals(1, filtered.edgeCount)
  }

  @Test
  fun dotExport() {
    val factory = object : DotExporterFactorySupport<NodeEntity, EdgeEntity>() {
      // Gives every node and edge the default label plus penwidth 2, which is why each line of the
      // expected output ends in "penwidth=2".
      override var entityAttributeFactory = BiFunction<Graph<NodeEntity, EdgeEntity>, Any, Map<DotAttribute, Any>> { graph, entity ->
        mapOf(DefaultAttribute.LABEL to labelFactory.labelOf(graph, entity), DefaultAttribute.PENWIDTH to 2)
      }
    }
    val out = StringWriter()
    factory.create().export(graph(), out)
    // Node ids n0..n2 follow insertion order; the newline replacement makes the expected text
    // match an exporter that writes the platform line separator.
    assertEquals("""
      |strict digraph G {
      |  n0 [ label=":Method:Callable", penwidth=2 ]
      |  n1 [ label=":Method:Callable", penwidth=2 ]
      |  n2 [ label=":Method:Callable", penwidth=2 ]
      |  n0 -> n1 [ label=":CALLS", penwidth=2 ]
      |  n1 -> n2 [ label=":CALLS", penwidth=2 ]
      |}
      |""".trimMargin().replace("\n", System.lineSeparator()), out.toString())
  }

  @Test
  fun graphMLExport() {
    val xml = GraphMLRenderer<NodeEntity, EdgeEntity>().render(graph())
    // The "name" key comes from the name property of Method.
    assertTrue(xml.contains("<key id=\"name\" for=\"node\" attr.name=\"name\" attr.type=\"string\""), xml)
    assertTrue(xml.contains("<node id=\"n0\" labels=\":Method:Callable\"><data key=\"labels\">:Method:Callable</data><data key=\"name\">a</data></node>"), xml)
    // e1 is the second edge, b -> c, so edge ids start at e0 and follow insertion order.
    assertTrue(xml.contains("<edge id=\"e1\" label=\"CALLS\" source=\"n1\" target=\"n2\"><data key=\"label\">CALLS</data></edge>"), xml)
  }

  @Test
  fun graphDocumentRoundTrip() {
    // Serializes the fixture into a document and applies it to an empty graph with default
    // settings.
    val copy = GraphDocument.create(graph()).applyTo(MutableGraph.create {})
    assertEquals(setOf(a, b, c), copy.nodeSet())
    assertTrue(copy.hasEdgeConnecting(b, c))
  }

  @Test
  fun metricsTaskCountsNodesEdgesAndTypes() {
    val g = graph()
    val registry = MetricRegistry()
    // The stub context throws from submit, so the test fails if the task tries to submit another
    // task.
    CaptureBasicGraphMetricsTask { g }.run(object : TaskContext {
      override val attributes = TaskAttributes()
      override val metrics = registry
      override fun submit(task: Task) = error("unused")
      override fun join() {}
    })
    assertEquals(3, registry.counter("com.telralix.cat.bomxray.graph.Graph.nodes").count)
    assertEquals(2, registry.counter("com.telralix.cat.bomxray.graph.Graph.edge.CALLS").count)
    // counter() creates a counter that does not exist yet, so 0 holds whether the task skipped
    // Label or recorded a count of zero.
    assertEquals(0, registry.counter("com.telralix.cat.bomxray.graph.Graph.node.Label").count)
  }
}
