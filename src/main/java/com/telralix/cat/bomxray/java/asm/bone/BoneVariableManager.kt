package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.bone.variable.naming.SimpleVariableNameStrategy
import com.telralix.cat.bomxray.bone.variable.naming.VariableNameStrategy
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.MethodContext
import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.type.Type

import mu.KLogger
import mu.KotlinLogging

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Component scoped per-MethodContext to provide `Bone` variables for a Java method.
 */
@Component
@Scope("prototype")
class BoneVariableManager(
    private var diagnosticHelper: DiagnosticHelper
) {
    companion object {
        private val log: KLogger = KotlinLogging.logger { }
    }

    /**
     * Public and mutable so it can be replaced, but only names made after the change use the new
     * strategy.
     */
    var variableNameStrategy: VariableNameStrategy = SimpleVariableNameStrategy.Builder().build()

    private lateinit var methodContext: MethodContext
    private var counter = 0

    /**
     * Maintains uniqueness for mapping (slot, type) where a slot reused with the same type will be
     * unified but where two variables that share a slot with different types will be distinct.
     *
     * <pre>
     * lidx | type   value
     * -----|--------------
     * 1    | STRING s
     * 2    | COLLECTION  c
     * 2    | COLLECTION  c // value is re-purposed and by (lidx,type) unique
     * 2    | STRING cStr   // value is re-purposed but has a different (lidx,type) unique
     * </pre>
     */
    private val slotTypeUnique = mutableMapOf<Pair<Int, JavaType>, Int>()

    /**
     * Maintains uniqueness for mapping (slot, type, localWeb) with the same rules as the `slotTypeUnique` but also
     * accounting for shared local web identifier.
     *
     * <pre>
     * lidx | type   web value
     * -----|--------|-----------
     * 1    | STRING 1 inVal
     * 1    | STRING 2 temp
     * 2    | STRING 3 sb
     * 2    | STRING 3 sb // value is re-purposed and by (lidx,web,type) unique
     * </pre>
     */
    private val slotWebTypeUnique = mutableMapOf<UniqueLocalVariableIdentifier, Int>()

    /**
     * Binds this instance to one method. A second call throws, so a prototype instance cannot be
     * reused across methods. kindOf needs this set first, and otherwise fails on the uninitialized
     * property.
     */
    fun init(context: MethodContext) {
        if (this::methodContext.isInitialized) {
            throw IllegalStateException("Already initialized")
        }

        log.trace { "Init: $context" }

        methodContext = context
    }

    private fun kindOf(index: Int): BoneSymbol.Kind {
        val context = methodContext

        // Slot count of the parameters; long and double parameters take two slots each, so two
        // ints and a long give 4, not 3.
        val parameterSlotCount = context.parameters.sumBy { OpcodeHelper.sizeOfType(it) }

        // Instance methods reserve slot 0 for this, shifting parameters up by one. With 4
        // parameter slots, a static method's parameters are slots 0..3 and an instance method's
        // are 1..4.
        return when {
            !context.isStatic && index == 0 -> BoneSymbol.Kind.THIS
            context.isStatic && index in 0 until parameterSlotCount -> BoneSymbol.Kind.PARAM
            !context.isStatic && index in 1..parameterSlotCount -> BoneSymbol.Kind.PARAM
            else -> BoneSymbol.Kind.LOCAL
        }
    }

    private fun unique(index: Int, type: JavaType): Int {
        // Shares one counter with the web map and temporaries, so every issued number is distinct
        // across all three kinds; a repeated (slot, type) returns its earlier number without
        // advancing it.
        return slotTypeUnique.getOrPut(index to type) { counter++ }
    }

    private fun unique(index: Int, web: Int, type: JavaType): Int {
        // Same slot and type in two different webs get different numbers, so the variables stay
        // distinct.
        return slotWebTypeUnique.getOrPut(UniqueLocalVariableIdentifier(index, web, type)) { counter++ }
    }

    /**
     * Keys only on (slot, type), ignoring any web, so repeated calls for one parameter slot and
     * type yield the same name.
     */
    fun createParameter(index: Int, type: JavaType): BoneVariable {
        log.trace { "Create parameter: $index; type: $type" }

        val kind = kindOf(index)

        val uniqueName = variableNameStrategy.createLocalName(
            index, type, kind, unique(index, type)
        )

        val symbol = BoneSymbol(kind, uniqueName, type)
        val variable = LocalVariable(symbol, type, uniqueName, index)

        log.trace { "Created parameter: $variable" }

        return variable
    }

    fun createLocal(slot: Int, web: Int, type: JavaType): LocalVariable {
        log.trace { "Create local: slot $slot of type: $type" }

        val kind = kindOf(slot)

        val uniqueName = variableNameStrategy.createLocalName(
            slot, type, kind, unique(slot, web, type)
        )

        val symbol = BoneSymbol(kind, uniqueName, type)
        val variable = LocalVariable(symbol, type, uniqueName, slot)

        log.trace { "Created local: $variable" }

        return variable
    }

    fun createTemporary(type: JavaType): TemporaryVariable {
        log.trace { "Create temporary: $type" }

        // A temporary is never unified with another; each call draws a fresh number from the
        // shared counter.
        val unique = counter++
        val name = variableNameStrategy.createTemporaryName(type, unique)

        val variable = TemporaryVariable(type, unique, name)

        log.trace { "Created temporary: $variable" }

        return variable
    }

    private data class UniqueLocalVariableIdentifier(
        val slot: Int, val web: Int, val type: JavaType
    )
}
