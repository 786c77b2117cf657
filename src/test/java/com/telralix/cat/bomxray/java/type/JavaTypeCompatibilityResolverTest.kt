package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.java.type.JavaTypesFactory.Companion.ANY_TYPE
import com.telralix.cat.bomxray.java.type.JavaTypesFactory.Companion.NOTHING_TYPE
import com.telralix.cat.bomxray.java.type.JavaTypesFactory.Companion.RUNTIME_EXCEPTION_TYPE
import com.telralix.cat.bomxray.java.type.JavaTypesFactory.Companion.THROWABLE_TYPE
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JavaTypeCompatibilityResolverTest {
  private val resolver = JavaTypeCompatibilityResolver(JavaTypesFactory())

  @Test
  fun `widening, boxing, subclass, null and incompatible answers`() {
    // int widens to long; the answer is the wider side whichever order the pair comes in
    assertEquals(TypeCompatibilityResult(JavaLongType, TypeCompatibilityReason.COMPATIBLE), resolver.resolve(JavaIntType, JavaLongType))
    assertEquals(TypeCompatibilityResult(JavaLongType, TypeCompatibilityReason.COMPATIBLE), resolver.resolve(JavaLongType, JavaIntType))
    // byte reaches long only through short and int
    assertEquals(TypeCompatibilityReason.COMPATIBLE, resolver.resolve(JavaByteType, JavaLongType).reason)
    // int against its box, and null against a primitive (boxed)
    val integer = JavaClassType.of(Integer::class)
    assertEquals(TypeCompatibilityResult(integer, TypeCompatibilityReason.BOXED), resolver.resolve(JavaIntType, integer))
    // null against int resolves to the box Integer.
    assertEquals(TypeCompatibilityResult(integer, TypeCompatibilityReason.BOXED), resolver.resolve(JavaNullType, JavaIntType))
    // String against null stays String and is marked NULLABLE.
    assertEquals(TypeCompatibilityResult(JavaString, TypeCompatibilityReason.NULLABLE), resolver.resolve(JavaString, JavaNullType))
    // a subclass resolves to its superclass
    assertEquals(TypeCompatibilityResult(THROWABLE_TYPE, TypeCompatibilityReason.COMPATIBLE), resolver.resolve(RUNTIME_EXCEPTION_TYPE, THROWABLE_TYPE))
    // String against Object answers ANY_TYPE.
    assertEquals(TypeCompatibilityResult(ANY_TYPE, TypeCompatibilityReason.COMPATIBLE), resolver.resolve(JavaString, JavaObject))
    // int and double sit on separate widening chains: only a guess
    assertEquals(TypeCompatibilityResult(ANY_TYPE, TypeCompatibilityReason.GUESS), resolver.resolve(JavaIntType, JavaDoubleType))
    // void fits nothing
    assertEquals(TypeCompatibilityResult(NOTHING_TYPE, TypeCompatibilityReason.INCOMPATIBLE), resolver.resolve(JavaVoidType, JavaIntType))
    // Identical types answer EXACT rather than COMPATIBLE.
    assertEquals(TypeCompatibilityResult(JavaIntType, TypeCompatibilityReason.EXACT), resolver.resolve(JavaIntType, JavaIntType))
  }
}
