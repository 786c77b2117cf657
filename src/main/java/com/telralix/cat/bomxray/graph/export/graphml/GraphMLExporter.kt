/*
 * Writes a Graph as a GraphML XML document through a StAX stream writer. export opens the
 * document, and writeGraphml emits the root element with its namespaces, then the `<key>`
 * declarations, then one `<graph>` element holding every node followed by every edge.
 * computeUniqueNamedSchemas derives the keys from the graph schema and also fills the properties
 * cache, which writeProperties reads with getValue, so keys must be written before any node or
 * edge. Property names that occur with more than one schema get index-suffixed keys so that each
 * key id stays distinct.
 */
package com.telralix.cat.bomxray.graph.export.graphml

import com.google.common.collect.HashMultimap
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.schema.EntityEntityIdResolver
import com.telralix.cat.bomxray.graph.schema.EntityKind
import com.telralix.cat.bomxray.graph.schema.Neo4JEntityLabelResolver
import com.telralix.cat.bomxray.graph.schema.PropertyMetadata
import com.telralix.cat.bomxray.graph.schema.schema
import java.io.Writer
import javax.xml.stream.XMLOutputFactory
import javax.xml.stream.XMLStreamWriter
import org.codehaus.stax2.XMLOutputFactory2

/**
 * Exports a graph into GraphML format.
 */
class GraphMLExporter<N : Any, E : Any> {
    companion object {
        const val XML_VERSION = "1.0"
        const val XML_ENCODING = "UTF-8"

        /**
         * The XSI namespace is declared only to carry the schemaLocation attribute on the root
         * element.
         */
        const val XSI_NS = "http://www.w3.org/2001/XMLSchema-instance"
        const val XSI_PREFIX = "xsi"
        const val XSI_SCHEMA_LOCATION = "schemaLocation"

        const val GRAPHML_NS = "http://graphml.graphdrawing.org/xmlns"
        const val GRAPHML_LOCATION = "http://graphml.graphdrawing.org/xmlns/1.0/graphml.xsd"

        // XML elements
        private const val ELEMENT_GRAPHML = "graphml"
        private const val ELEMENT_GRAPH = "graph"
        private const val ELEMENT_KEY = "key"
        private const val ELEMENT_DATA = "data"
        private const val ELEMENT_NODE = "node"
        private const val ELEMENT_EDGE = "edge"

        // XML attributes
        private const val ATTR_ID = "id"
        private const val ATTR_FOR = "for"
        private const val ATTR_EDGEDEFAULT = "edgedefault"
        private const val ATTR_KEY = "key"
        private const val ATTR_SOURCE = "source"
        private const val ATTR_TARGET = "target"
        private const val XATTR_NAME = "attr.name"
        private const val XATTR_TYPE = "attr.type"
        private const val XATTR_LABEL = "label"
        private const val XATTR_LABELS = "labels"
        private const val XATTR_LIST = "attr.list"
    }

    /**
     * Created once per exporter and reused by every export call.
     */
    private val outputFactory: XMLOutputFactory = XMLOutputFactory2.newFactory()

    /**
     * Custom factory to convert a graph entity into a *unique* ID.
     */
    var idFactory = EntityEntityIdResolver<N, E>()

    /**
     * Custom factory to convert a graph node into a label.
     */
    var labelFactory = Neo4JEntityLabelResolver<N, E>()

    /**
     * Cached properties of the schema of a graph.
     */
    private val properties = mutableMapOf<PropertyMetadata, GraphMLPropertyMetadata>()

    /**
     * The XML ID to assign to the top-level `<graph>` element.
     */
    val graphId = "G" as String?

    /**
     * Cached graph node and graph edge IDs for an export run.
     */
    private val entityIds = mutableMapOf<Any, String>()

    /**
     * The number of nodes exported in this run.
     */
    private var nodeCounter: Int = 0

    /**
     * The number of edges exported in this run.
     */
    private var edgeCounter: Int = 0

    /**
     * Writes into the caller's writer and flushes it but does not close it, so the caller owns the
     * writer. The properties cache persists between calls, and entries for the same property are
     * overwritten on the next run.
     */
    fun export(graph: Graph<N, E>, writer: Writer) {
        val xml = outputFactory.createXMLStreamWriter(writer)

        // The encoding given here is only declared in the prolog; the actual bytes depend on how
        // the caller's writer encodes.
        xml.writeStartDocument(XML_ENCODING, XML_VERSION)
        writeGraphml(graph, xml)
        xml.writeEndDocument()
        xml.flush()
    }

    /**
     * Exports a graph to GraphML format.
     */
    private fun writeGraphml(graph: Graph<N, E>, xml: XMLStreamWriter) {
        // <graphml>
        xml.apply {
            // standard attributes
            writeStartElement(ELEMENT_GRAPHML)
            // Namespace declarations must directly follow writeStartElement, before any child
            // content is written.
            writeDefaultNamespace(GRAPHML_NS)
            writeNamespace(XSI_PREFIX, XSI_NS)
            // schemaLocation takes a space-separated pair of namespace and XSD location.
            writeAttribute(XSI_NS, XSI_SCHEMA_LOCATION, "$GRAPHML_NS $GRAPHML_LOCATION")

            // keys, graph and its nodes and edges
            writeKeys(graph, xml)
            // Nodes and edges are written only after all keys, because their `<data>` elements
            // refer to key ids and to the properties cache.
            writeGraph(graph, xml)

            // end the graphml document
            writeEndElement()
        }
    }

    private fun writeKeys(graph: Graph<N, E>, xml: XMLStreamWriter) {
        // The two fixed keys come first: `labels` for nodes and `label` for edges. Schema keys
        // follow, sorted so the output is reproducible.
        writeKey(graph, xml, XATTR_LABELS, XATTR_LABELS, EntityKind.NODE, GraphMLAttributeType.STRING)
        writeKey(graph, xml, XATTR_LABEL, XATTR_LABEL, EntityKind.EDGE, GraphMLAttributeType.STRING)
        
        computeUniqueNamedSchemas(graph)
            .sortedWith(GraphMLExporterWriteKeysInlinedSortedByClosure())
            .forEach { schema ->
                writeKey(graph, xml, schema.key, schema.name, schema.kind, schema.type, schema.list)        
            }
    }

    /**
     * Groups each property schema by property name in a HashMultimap. Its set semantics collapse
     * equal schemas, so a name maps to one entry per distinct schema.
     */
    private fun computeUniqueNamedSchemas(graph: Graph<N, E>): Collection<GraphMLPropertyMetadata.Schema> {
        val nameSchemes = HashMultimap.create<String, GraphMLPropertyMetadata.Schema>()

        graph.schema.types.forEach { type ->
            val metadata = graph.schema.metadataOf(type)

            metadata.properties.values.forEach { property ->
                val md = GraphMLPropertyMetadata.create(metadata, property)
                // Caches the GraphML metadata per property so writeProperties can find the key to
                // use for each value.
                properties[property] = md

                nameSchemes.put(property.name, md.schema)
            }
        }

        nameSchemes.keySet().forEach { name ->
            val schemas = nameSchemes[name]

            // For example, if `version` appears with two different schemas, their keys become
            // `version_0` and `version_1`, numbered in the set's iteration order. A name with a
            // single schema keeps the key it was created with.
            if (schemas.size > 1) {
                // create unique key based on the name of the property suffixed by an ascending number
                schemas.forEachIndexed { index, schema ->
                    val key = "${schema.name}_$index"

                    // Every cached property whose schema equals this one gets the same key. This
                    // keeps the `<data>` keys consistent with the declared `<key>` ids.
                    properties.values.forEach { property ->
                        if (property.schema == schema) {
                            property.schema.key = key
                        }
                    }
                }
            }
        }

        // Returns one schema per distinct name and schema pair, and these become the declared
        // keys.
        return nameSchemes.values()
    }

    /**
     * Writes a `<key>` declaration.
     */
    private fun writeKey(
        graph: Graph<N, E>,
        xml: XMLStreamWriter,
        id: String,
        name: String,
        kind: EntityKind,
        type: GraphMLAttributeType,
        list: GraphMLAttributeType? = null
    ) {
        xml.apply {
            writeStartElement(ELEMENT_KEY)
            writeAttribute(ATTR_ID, id)
            // GraphML's `for` attribute restricts the key to either nodes or edges.
            writeAttribute(ATTR_FOR, if (kind == EntityKind.NODE) "node" else "edge")
            writeAttribute(XATTR_NAME, name)
            writeAttribute(XATTR_TYPE, type.value)

            // `attr.list` is written only for list-valued properties, that is, when an element
            // type is given.
            if (list != null) {
                writeAttribute(XATTR_LIST, list.value)
            }

            writeEndElement()
        }
    }

    /**
     * Writes the `<graph>` element.
     */
    private fun writeGraph(graph: Graph<N, E>, xml: XMLStreamWriter) {
        // GraphML uses edgedefault as the direction of every edge that does not declare its own.
        val edgeDefault = if (graph.isDirected) "directed" else "undirected"

        xml.apply {
            writeStartElement(ELEMENT_GRAPH)

            // graphId is declared nullable, so the id attribute is written only when it is
            // non-null. Since it is a val set to "G", it is always written.
            if (graphId != null) {
                writeAttribute(ATTR_ID, graphId)
            }

            writeAttribute(ATTR_EDGEDEFAULT, edgeDefault)
            
            // Nodes are written before edges, so the node ids that edges reference in source and
            // target already appear earlier in the document.
            writeNodes(graph, xml)
            writeEdges(graph, xml)

            writeEndElement()
        }
    }
    
    /**
     * Writes an `id` attribute.
     */
    private fun writeId(graph: Graph<N, E>, xml: XMLStreamWriter, entity: Any) {
        // The same idFactory resolves the edge endpoints in writeEdges, so node ids and edge
        // source/target values match.
        xml.writeAttribute(ATTR_ID, idFactory.idOf(graph, entity))
    }

    /**
     * Writes properties for an entity as `<data>` elements.
     */
    private fun writeProperties(graph: Graph<N, E>, xml: XMLStreamWriter, entity: Any) {
        val md = graph.schema.metadataOf(entity)

        // Nodes store their resolved labels under the `labels` key, while edges store the label
        // from their schema metadata under `label`.
        if (md.kind == EntityKind.NODE) {
            writeProperty(graph, xml, XATTR_LABELS, labelFactory.labelOf(graph, entity))
        }
        else {
            writeProperty(graph, xml, XATTR_LABEL, md.label)
        }
        
        // order is crucial to produce reproducible output
        md.properties.values.sortedWith(GraphMLExporterWritePropertiesInlinedSortedByClosure()).forEach { property ->
            val metadata = properties.getValue(property)
            // When the value or its string form is null, no `<data>` element is written for that
            // property.
            val value = property.value(entity)

            value
                ?.let { property.stringify(it) }
                ?.let { writeProperty(graph, xml, metadata.schema.key, it) }
        }
    }

    private fun writeProperty(graph: Graph<N, E>, xml: XMLStreamWriter, key: String, value: String) {
        xml.writeStartElement(ELEMENT_DATA)
        xml.writeAttribute(ATTR_KEY, key)

        // CDATA is needed to escape some characters but it must be used sparingly as it bloats the file size
        if (isXmlUnsafe(value)) {
            // CDATA keeps `&` and `<` literal without entity escaping.
            xml.writeCData(value)
        }
        else {
            // writeCharacters escapes any special characters itself, so plain text is written
            // here.
            xml.writeCharacters(value)
        }

        xml.writeEndElement()
    }

    /**
     * @return `true` if the `text` contains characters unsafe to xml.
     */
    private fun isXmlUnsafe(text: String) = text.contains('&') || text.contains('<')

    /**
     * Writes all `<node>` elements.
     */
    private fun writeNodes(graph: Graph<N, E>, xml: XMLStreamWriter) {
        graph.nodes().forEach {
            xml.apply {
                writeStartElement(ELEMENT_NODE)
                writeId(graph, xml, it)
                // Node labels appear twice: as an attribute here, and as a `labels` data element
                // inside writeProperties.
                writeAttribute(XATTR_LABELS, labelFactory.labelOf(graph, it))
                writeProperties(graph, xml, it)
                writeEndElement()
            }
        }
    }

    /**
     * Writes all `<edge>` elements.
     */
    private fun writeEdges(graph: Graph<N, E>, xml: XMLStreamWriter) {
        graph.edges().forEach {
            xml.apply {
                writeStartElement(ELEMENT_EDGE)
                writeId(graph, xml, it)
                writeAttribute(XATTR_LABEL, graph.schema.metadataOf(it).label)

                // nodeU and nodeV are written as source and target. For directed graphs these are
                // the edge's source and target nodes.
                val endpoints = graph.incidentNodes(it)
                writeAttribute(ATTR_SOURCE, idFactory.idOf(graph, endpoints.nodeU()))
                writeAttribute(ATTR_TARGET, idFactory.idOf(graph, endpoints.nodeV()))
                
                writeProperties(graph, xml, it)
                writeEndElement()
            }
        }
    }
}
