/*
 * Sets up the Java type graph. JavaTypes hands a graph of types to the shared Types logic, and
 * prototype builds the empty mutable graph that a caller fills with type nodes and relation edges.
 * The schema lists the node classes and edge kinds that graph is declared with.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.Schema
import com.telralix.cat.bomxray.graph.schema.create
import com.telralix.cat.bomxray.java.type.JavaTypesFactory.Companion.ANY_TYPE
import com.telralix.cat.bomxray.java.type.JavaTypesFactory.Companion.NOTHING_TYPE
import com.telralix.cat.bomxray.java.type.JavaTypesFactory.Companion.STRING_TYPE
import com.telralix.cat.bomxray.skeleton.type.Box
import com.telralix.cat.bomxray.skeleton.type.Compatible
import com.telralix.cat.bomxray.skeleton.type.Extends
import com.telralix.cat.bomxray.skeleton.type.Narrow
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.Types
import com.telralix.cat.bomxray.skeleton.type.Unbox
import com.telralix.cat.bomxray.skeleton.type.Widen

class JavaTypes(
    graph: Graph<Type, EdgeEntity>,
) : Types(graph) {
    companion object {
        fun prototype(): MutableGraph<Type, EdgeEntity> {
            // The builder runs on every call, so each call returns its own graph.
            return MutableGraph.create<Type, EdgeEntity> {
                // The graph is directed because the relations come as one-way pairs such as
                // Widen/Narrow and Box/Unbox. Parallel edges let one pair of types carry several
                // relation kinds at once.
                directed = true
                allowSelfLoops = true
                allowParallelEdges = true
                schema = Schema.create {
                    // The singleton constants are registered by their runtime classes, so the
                    // schema keys on the class of each constant.
                    node(ANY_TYPE::class)
                    node(NOTHING_TYPE::class)
                    node(STRING_TYPE::class)
                    node(JavaThrowable::class)
                    
                    node(JavaNullType::class)
                    node(JavaVoidType::class)
                    
                    node(JavaCharType::class)
                    node(JavaDoubleType::class)
                    node(JavaIntType::class)
                    node(JavaByteType::class)
                    node(JavaBooleanType::class)
                    node(JavaShortType::class)
                    node(JavaFloatType::class)
                    node(JavaLongType::class)
                    
                    // Array and class types are registered as classes, which covers every instance
                    // of them.
                    node(JavaArrayType::class)
                    node(JavaClassType::class)
                    
                    edge(Compatible::class)
                    edge(Extends::class)

                    edge(Widen::class)
                    edge(Narrow::class)
                    
                    edge(Box::class)
                    edge(Unbox::class)
                }
            }
        }
    }
}
