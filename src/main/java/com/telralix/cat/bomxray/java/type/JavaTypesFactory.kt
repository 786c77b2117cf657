/*
 * Builds the Java type graph. create() takes a builder from the swappable factory and adds edges
 * for the object root, null, void and the % sentinel references. It then adds widen/narrow chains
 * across the primitive numbers, box/unbox pairs and the throwable hierarchy, and wraps the result
 * in JavaTypes. The companion object holds the shared type instances and ordered sets that create
 * walks. The default factory gives a new builder per call, so separate create() results don't
 * share builder state.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.AnyType
import com.telralix.cat.bomxray.skeleton.type.BoxableType
import com.telralix.cat.bomxray.skeleton.type.NothingType
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.TypeGraphBuilder
import com.telralix.cat.bomxray.skeleton.type.TypeTags
import com.telralix.cat.bomxray.skeleton.type.TypesFactory
import mu.KotlinLogging
import org.springframework.stereotype.Component

@Component
class JavaTypesFactory : TypesFactory {
    /**
     * Being a var, the builder source can be replaced before create runs; the default seeds each
     * builder with JavaTypes.prototype().
     */
    var typeGraphBuilderFactory: () -> TypeGraphBuilder = {
        TypeGraphBuilder(JavaTypes.prototype())
    }

    override fun create(): JavaTypes {
        val builder = typeGraphBuilderFactory()
        builder.compatible(ANY_TYPE).tag(TypeTags.ANY)
        // Links the null type to the object root through a compatibility edge.
        builder.compatible(ANY_TYPE, JavaNullType)
        builder.compatible(JavaVoidType).tag(TypeTags.UNIT)
        // The names begin with %, which no real Java class name does; both references are tagged
        // CANARY and placed under the object root.
        builder.compatible(classref).tag(TypeTags.CANARY)
        builder.extends_(classref, ANY_TYPE)
        builder.compatible(arrayref).tag(TypeTags.CANARY)
        builder.extends_(arrayref, ANY_TYPE)
        // Adjacent types in each ordered set widen to the next and narrow back
        integrals.zipWithNext().forEach { (smaller, larger) ->
            builder.widen(smaller, larger)
            builder.narrow(larger, smaller)
        }
        // Only one pair here: float widens to double and double narrows to float.
        decimals.zipWithNext().forEach { (smaller, larger) ->
            builder.widen(smaller, larger)
            builder.narrow(larger, smaller)
        }
        // Void is in this set, so java/lang/Void gets box, unbox and object-root edges like the
        // primitive wrappers.
        boxed.forEach { box ->
            builder.box(box, box.boxType)
            builder.unbox(box.boxType, box)
            builder.extends_(box.boxType, ANY_TYPE)
        }
        builder.extends_(STRING_TYPE, ANY_TYPE)
        builder.extends_(THROWABLE_TYPE, ANY_TYPE)
        // RuntimeException sits under Exception; Exception and Error sit under Throwable, which
        // sits under the object root.
        builder.extends_(EXCEPTION_TYPE, THROWABLE_TYPE)
        builder.extends_(RUNTIME_EXCEPTION_TYPE, EXCEPTION_TYPE)
        builder.extends_(ERROR_TYPE, THROWABLE_TYPE)
        return JavaTypes(builder.build())
    }

    companion object {
        private val log = KotlinLogging.logger {}

        val ANY_TYPE: AnyType = JavaObject

        val NOTHING_TYPE: NothingType = JavaNothing

        val STRING_TYPE: JavaString = JavaString

        val THROWABLE_TYPE: JavaThrowable = JavaThrowable("java/lang/Throwable")

        val EXCEPTION_TYPE: JavaThrowable = JavaThrowable("java/lang/Exception")

        val RUNTIME_EXCEPTION_TYPE: JavaThrowable = JavaThrowable("java/lang/RuntimeException")

        val ERROR_TYPE: JavaThrowable = JavaThrowable("java/lang/Error")

        
        /**
         * setOf keeps insertion order, which create relies on: zipWithNext gives (byte, short),
         * (short, int), (int, long), so three widen/narrow pairs and no direct byte-to-long edge.
         */
        val integrals: Set<Type> = setOf(JavaByteType, JavaShortType, JavaIntType, JavaLongType)

        
        val decimals: Set<Type> = setOf(JavaFloatType, JavaDoubleType)

        
        val numbers: Set<Type> = integrals.union(decimals)

        
        val others: Set<Type> = setOf(JavaBooleanType, JavaCharType)

        
        val primitives: Set<Type> = others.union(numbers)

        
        /**
         * Each entry supplies its wrapper class through boxType, which create uses for the box and
         * unbox edges.
         */
        val boxed: Set<BoxableType> = setOf(JavaBooleanType, JavaByteType, JavaShortType, JavaIntType, JavaCharType, JavaLongType, JavaFloatType,
                JavaDoubleType, JavaVoidType)

        
        val classref: JavaClassType = JavaClassType.of("%class")

        
        val arrayref: JavaArrayType = JavaArrayType(JavaClassType.of("%array"), 1)

        
        /**
         * Holds the same instances used for the hierarchy edges in create.
         */
        val throwables: Set<JavaThrowable> = setOf(THROWABLE_TYPE, EXCEPTION_TYPE, RUNTIME_EXCEPTION_TYPE, ERROR_TYPE)
    }
}
