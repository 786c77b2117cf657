package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.ArrayStoreStatement
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.InvokeStatement
import com.telralix.cat.bomxray.bone.statement.MonitorStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.TableSwitchInsnNode
import org.springframework.beans.factory.config.BeanDefinition
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

// TODO: rename -> BoneElementFactory
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
class BoneStatementFactory(
    private val labelManager: BoneLabelManager,

    // TODO: resolve cyclic reference problems
    private val expressionFactory: BoneExpressionFactory
) {

    fun assign(
            variable: BoneValue,
            value: BoneValue
    ): AssignStatement {
        return AssignStatement(variable, value)
    }

    fun putField(
            instruction: FieldInsnNode,
            objectref: BoneValue,
            // TODO: assert (or coerce?) the type of the field?
            value: BoneValue): AssignStatement {

        // The field write is modelled as an assignment to a field-read expression on the same
        // object.
        val variable = expressionFactory.getField(instruction, objectref)

        return assign(variable, value)
    }

    fun putStatic(instruction: FieldInsnNode, value: BoneValue): AssignStatement {
        // A static write uses the static field expression as the target, with no object reference.
        val variable = expressionFactory.getStatic(instruction)

        return assign(variable, value)
    }

    fun returnStatement(value: BoneValue): ReturnStatement {
        return ReturnStatement(value)
    }

    fun returnStatement(): ReturnStatement {
        // A null value marks a void return.
        return ReturnStatement(null)
    }


    fun gotoStatement(label: BoneLabel): GotoStatement {
        return GotoStatement(label)
    }

    fun gotoStatement(instruction: JumpInsnNode): GotoStatement {
        // The jump target must already have been created by the label manager, or get throws.
        val label = labelManager.get(instruction.label)
        return gotoStatement(label)
    }

    fun arrayStore(arrayref: BoneValue, index: BoneValue, value: BoneValue): ArrayStoreStatement {
        return ArrayStoreStatement(arrayref, index, value)
    }

    fun monitorEnter(objectref: BoneValue): MonitorStatement {
        return MonitorStatement(MonitorStatement.Kind.ENTER, objectref)
    }

    fun monitorExit(objectref: BoneValue): MonitorStatement {
        return MonitorStatement(MonitorStatement.Kind.EXIT, objectref)
    }

    // this method sort of belongs in the BoneExpressionFactory (since it forms a type-token)
    // but it also represents a structure thrown by the expression (and caught downstream).
    fun throwStatement(objectref: BoneValue, handler: BoneExceptionHandler?): ThrowStatement {
        return ThrowStatement(objectref, handler)
    }

    // TODO: also deconstruct conditional (which is completely represented within this statement)

    // note: if the condition is always true, this is basically a goto (and can be converted -- but think
    // about how to implement that, and just simplify the condition?)
    // but, that shouldn't be done here ... but in an optimization ...
    fun ifStatement(instruction: JumpInsnNode, condition: BoneValue): IfStatement {
        // The condition is stored as given. Only the jump target is resolved to a BoneLabel, and
        // the fall-through is not recorded here.
        val label = labelManager.get(instruction.label)

        // TODO: detect reflexivity and represent as goto or skip
        return IfStatement(condition, label)
    }

    // TODO: determine idiom and style for "destructuring"
    // of an operation / complex statement

    public fun switchStatement(labels: Map<Int, BoneLabel>, defaultLabel: BoneLabel, index: BoneValue): SwitchStatement {
        return SwitchStatement(labels, defaultLabel, index)
    }

    // "actual" (keys) are the values that are switched on
    // "expected" (values) are the targets (labels)
    public fun tableSwitch(instruction: TableSwitchInsnNode, index: BoneValue): SwitchStatement {
        // A table switch must have exactly one target per key in min..max. For example, min=3 and
        // max=5 needs 3 labels.
        require(instruction.labels.size == instruction.max - instruction.min + 1)
        val labels = LinkedHashMap<Int, BoneLabel>(instruction.labels.size)

        // Key i maps to min+i, so labels 0..2 with min=3 become keys 3, 4 and 5. The LinkedHashMap
        // keeps ascending key order.
        instruction.labels.withIndex().forEach { (i, label) ->
            val key = instruction.min + i
            labels[key] = labelManager.get(label)
        }

        val dflt = instruction.dflt

        // The default target is resolved separately and is not a key in the map.
        return switchStatement(labels, labelManager.get(dflt), index)
    }

    public fun lookupSwitch(instruction: LookupSwitchInsnNode, key: BoneValue): SwitchStatement {
        val size = instruction.keys.size

        // Keys and labels are parallel arrays, so their sizes must match for index i to pair them.
        require(size == instruction.labels.size)

        val labels = LinkedHashMap<Int, BoneLabel>(instruction.keys.size)

        // The keys keep their bytecode order. A duplicate key would overwrite the earlier target.
        for (i in 0 until size) {
            val label = labelManager.get(instruction.labels[i])
            labels[instruction.keys[i]] = label
        }

        val defaultLabel = labelManager.get(instruction.dflt)

        return switchStatement(labels, defaultLabel, key)

    }

    // TODO: better name
    public fun invoke(expression: StandardInvokeExpression): InvokeStatement {
        return InvokeStatement(expression)
    }
}
