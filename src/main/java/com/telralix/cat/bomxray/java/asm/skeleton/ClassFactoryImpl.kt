/*
 * Converts an ASM ClassNode tree into a JavaClass model. Class-level attributes are set first,
 * then one JavaField per field node and one JavaMethod per method node are built, each pointing
 * back to the same JavaClass. Each method's instruction list is also scanned to record the types
 * it instantiates, the fields it touches and the methods it invokes. Method bodies are not built
 * here: they are wrapped in a Supplier and built only when asked for. The class kind must be set
 * before any method is created, because method qualifiers are derived from owner.kind.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import java.util.function.Supplier
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.java.asm.AccessFlag
import com.telralix.cat.bomxray.java.asm.bone.InvokeDynamicHandler
import com.telralix.cat.bomxray.java.asm.instruction.NaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.java.skeleton.JavaField
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers

import mu.KotlinLogging

import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TypeInsnNode
import org.springframework.stereotype.Component

@Component
class ClassFactoryImpl(
    private val typeFactory: JavaTypeFactory,
    private val classVersionFactory: ClassVersionFactory,
    private val classNameFactory: ClassNameFactory,
    private val genericSignatureFactory: GenericSignatureFactory,
    private val classQualifiersFactory: ClassQualifiersFactory,
    private val fieldQualifiersFactory: FieldQualifiersFactory,
    private val fieldNameFactory: FieldNameFactory,
    private val fieldDescriptorFactory: FieldDescriptorFactory,
    private val methodQualifiersFactory: MethodQualifiersFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
    private val methodBodyFactory: MethodBodyFactory,
    private val annotationFactory: AnnotationFactory,
    private val invokeDynamicHandler: InvokeDynamicHandler,
) : ClassFactory {

    companion object {
        private val log = KotlinLogging.logger {}

        /**
         * Checks the interface flag first because annotation types also carry the interface flag.
         * INTERFACE with ANNOTATION gives ANNOTATION_KIND, and INTERFACE alone gives
         * INTERFACE_KIND. An ANNOTATION bit without INTERFACE falls through to the enum, record
         * and class checks, and enum is tested before record.
         */
        private fun kindOf(classNode: ClassNode): ClassKind {
            val access = classNode.access
            return if (AccessFlag.INTERFACE.`is`(access)) {
                if (AccessFlag.ANNOTATION.`is`(access)) {
                    ClassKinds.ANNOTATION_KIND
                } else {
                    ClassKinds.INTERFACE_KIND
                }
            } else if (AccessFlag.ENUM.`is`(access)) {
                ClassKinds.ENUM_KIND
            } else if (AccessFlag.RECORD.`is`(access)) {
                ClassKinds.RECORD_KIND
            } else {
                ClassKinds.CLASS_KIND
            }
        }

        /**
         * Abstract and native methods carry no bytecode, so only a method with neither flag gets a
         * body supplier.
         */
        private fun hasBody(methodNode: MethodNode): Boolean {
            return !AccessFlag.ABSTRACT.`is`(methodNode.access) && !AccessFlag.NATIVE.`is`(methodNode.access)
        }
    }

    override fun create(classNode: ClassNode): JavaClass {
        val jc = JavaClass().apply {
            version = classVersionFactory.create(classNode.version)
            kind = kindOf(classNode)
            qualifiers = classQualifiersFactory.create(classNode.access)
            name = classNameFactory.create(classNode.name)
            genericSignature = classNode.signature?.let { genericSignatureFactory.create(it) }
            // ASM leaves superName null only for classes with no superclass, such as
            // java.lang.Object, which then get an empty set. Otherwise the set holds exactly one
            // name.
            supers = classNode.superName?.let { setOf(classNameFactory.create(it)) } ?: emptySet()
            interfaces = classNode.interfaces?.map { classNameFactory.create(it) }?.toSet() ?: emptySet()
            outerClass = classNode.outerClass?.let { classNameFactory.create(it) }
            sourceFilename = classNode.sourceFile
            annotations = annotationFactory.create(classNode)
        }

        log.trace(ClassFactoryImplCreateClosure(jc))

        // Linked sets keep declaration order and drop entries that compare equal.
        val fields = linkedSetOf<JavaField>()
        for (fieldNode in classNode.fields) {
            val field = createField(jc, fieldNode)
            log.trace(ClassFactoryImplCreateClosure2(field))
            fields.add(field)
        }
        // The property is assigned only when something was collected, so a class with no fields
        // keeps the JavaClass default. The same rule applies to methods below.
        if (fields.isNotEmpty()) jc.fields = fields

        val methods = linkedSetOf<JavaMethod>()
        for (methodNode in classNode.methods) {
            val method = createMethod(jc, methodNode)
            log.trace(ClassFactoryImplCreateClosure3(method))
            methods.add(method)
        }
        if (methods.isNotEmpty()) jc.methods = methods

        return jc
    }

    private fun createField(owner: JavaClass, fieldNode: FieldNode): JavaField {
        return JavaField().apply {
            declaringClass = owner
            qualifiers = fieldQualifiersFactory.create(fieldNode.access)
            name = fieldNameFactory.create(fieldNode.name)
            descriptor = fieldDescriptorFactory.create(fieldNode.desc)
            genericSignature = fieldNode.signature?.let { genericSignatureFactory.create(it) }
            annotations = annotationFactory.create(fieldNode)
        }
    }

    /**
     * Relies on owner.kind already being set, since methodQualifiersFactory receives it together
     * with the raw access flags.
     */
    private fun createMethod(owner: JavaClass, methodNode: MethodNode): JavaMethod {
        return JavaMethod().apply {
            declaringClass = owner
            qualifiers = methodQualifiersFactory.create(owner.kind, methodNode.access)
            name = methodNameFactory.create(methodNode.name)
            descriptor = methodDescriptorFactory.create(methodNode.desc)
            genericSignature = methodNode.signature?.let { genericSignatureFactory.create(it) }
            // Stays null only when the node's list is null. An empty list becomes an empty set.
            exceptions = methodNode.exceptions?.map { classNameFactory.create(it) }?.toSet()
            body = if (hasBody(methodNode)) {
                // The lambda captures owner and methodNode, so the body is built from the same
                // node each time get is called.
                Supplier { methodBodyFactory.create(owner, methodNode) }
            } else null
            annotations = annotationFactory.create(methodNode)
            // Runs inside apply, so this is the JavaMethod under construction and receives the
            // collected references.
            collectReferences(this, methodNode)
        }
    }

    /**
     * Walks every instruction once and sorts it by node type. Instructions of any other node type
     * are ignored.
     */
    private fun collectReferences(method: JavaMethod, methodNode: MethodNode) {
        val instantiatedType = linkedSetOf<JavaType>()
        val accessedFields = linkedSetOf<FieldSignature>()
        // Invocations go into a list rather than a set and are deduplicated by distinct at the
        // end, keeping the first occurrence of each.
        val invokedMethods = arrayListOf<MethodInvoke>()
        val addField = ClassFactoryImplCollectReferencesAddFieldClosure(accessedFields)
        val addMethod = ClassFactoryImplCollectReferencesAddMethodClosure(invokedMethods)
        for (instruction in methodNode.instructions) {
            when (instruction) {
                is TypeInsnNode -> if (instruction.opcode == Opcodes.NEW) {
                    // A NEW operand is an internal name such as java/lang/String, not a
                    // descriptor, so getObjectType is needed rather than getType.
                    val objectType = Type.getObjectType(instruction.desc)
                    val type = typeFactory.create(objectType)
                    instantiatedType.add(type)
                }
                is MultiANewArrayInsnNode -> {
                    // For MULTIANEWARRAY the descriptor is the full array type, so the type built
                    // from it is the array made.
                    val type = Type.getType(instruction.desc)
                    instantiatedType.add(typeFactory.create(type))
                }
                is FieldInsnNode -> {
                    // Reads and writes of both static and instance fields land here alike. The
                    // instruction carries no access flags, so the signature gets empty qualifiers.
                    val owner = classNameFactory.create(instruction.owner)
                    val name = fieldNameFactory.create(instruction.name)
                    val descriptor = fieldDescriptorFactory.create(instruction.desc)
                    addField(FieldSignature(owner, name, descriptor, Qualifiers.empty()))
                }
                is MethodInsnNode -> {
                    val owner = classNameFactory.create(instruction.owner)
                    val name = methodNameFactory.create(instruction.name)
                    val descriptor = methodDescriptorFactory.create(instruction.desc)
                    // The opcode (virtual, static, special or interface) determines the invoke
                    // kind. Owner, name and descriptor come straight from the instruction.
                    val kind = OpcodeHelper.invokeKindOf(instruction.opcode)
                    val signature = MethodSignature(owner, name, descriptor, Qualifiers.empty())
                    addMethod(MethodInvoke(kind, signature))
                }
                is InvokeDynamicInsnNode -> {
                    // The label is a placeholder; only the resolved invoke is kept
                    val label = BoneLabel.create(42, "dont-panic")
                    // An invokedynamic descriptor's return type is the value the call site
                    // produces. It becomes the frame value's type, with an empty operand list
                    // because no stack operands are passed here.
                    val returnType = Type.getReturnType(instruction.desc)
                    val expression = invokeDynamicHandler.handle(
                        NaryOperationFrameValue(
                            instruction, label, typeFactory.create(returnType), emptyList()
                        )
                    ) as StandardInvokeExpression
                    addMethod(expression.invoke)
                }
            }
        }
        if (instantiatedType.isNotEmpty()) method.instantiatedTypes = instantiatedType
        if (accessedFields.isNotEmpty()) method.accessedFields = accessedFields
        // distinct keeps the order of first appearance, so repeated calls to the same target
        // within a method are recorded once.
        if (invokedMethods.isNotEmpty()) method.invokedMethods = invokedMethods.distinct()
    }
}
