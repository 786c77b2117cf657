package com.telralix.cat.bomxray.java.asm.bone

import com.google.common.hash.Hashing
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.graph.schema.EntityAttribute
import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.asm.instruction.FrameValue
import com.telralix.cat.bomxray.java.asm.instruction.NaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.java.type.JavaObject
import com.telralix.cat.bomxray.java.type.java
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodHandle
import com.telralix.cat.bomxray.skeleton.MethodName
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import com.telralix.cat.bomxray.skeleton.type.MethodType
import com.telralix.cat.bomxray.skeleton.type.Type
import mu.KotlinLogging
import java.lang.invoke.LambdaMetafactory
import java.nio.charset.StandardCharsets
import org.objectweb.asm.Opcodes.INVOKEDYNAMIC
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Prototype scope gives each injection point its own handler instance.
 */
@Component
@Scope("prototype")
class InvokeDynamicHandler(
    private val typeFactory: JavaTypeFactory,
    private val classNameFactory: ClassNameFactory,
    private val expressionFactory: BoneExpressionFactory,
    private val constantManager: BoneConstantManager,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
    private val memberHandleFactory: MemberHandleFactory,
) {

    /**
     * Convert an invoke dynamic [operation] to a bone method expression that acts as bootstrap method.
     *
     * Common invoke dynamic methods are:
     * - `LambdaMetafactory.(alt)metafactory`: created by Java compiler for lambda's
     * - `StringConcatFactory.make(Concat/WithConstants)`: created by Java compiler for string templates
     */
    fun handle(operation: NaryOperationFrameValue): BoneValue {
        require(operation.instruction.opcode == INVOKEDYNAMIC)
        // This cast is safe because of the opcode check above. Only INVOKEDYNAMIC instructions are
        // InvokeDynamicInsnNode.
        val instruction = operation.instruction as InvokeDynamicInsnNode

        val request = InvokeDynamicRequest(
            operation = operation,
            name = methodNameFactory.create(instruction.name),
            descriptor = methodDescriptorFactory.create(instruction.desc),
            bootstrap = memberHandleFactory.create(instruction.bsm) as MethodHandle,
            arguments = instruction.bsmArgs.map(::convertBootstrapMethodHandleArguments),
            values = FrameValue.get(operation.values),
        )

        // Anything that is not a recognised LambdaMetafactory call, including string
        // concatenation, is handled by the generic hashed invoker path.
        return if (isLambda(request)) resolveLambda(request) else resolveFallback(request)
    }

    private fun convertBootstrapMethodHandleArguments(source: Any) = when (source) {
        // Java types
        is org.objectweb.asm.Type -> typeFactory.create(source)
        // method handles
        is org.objectweb.asm.Handle -> memberHandleFactory.create(source)
        // values
        is Int, is Float, is Long, is Double, is String -> source
        else -> source.also { log.warn(InvokeDynamicHandlerConvertBootstrapMethodHandleArgumentsClosure(it)) }
    }

    private fun isLambda(request: InvokeDynamicRequest): Boolean {
        // not calling lambda bootstrap
        if (request.bootstrap.owner != LAMBDA_METAFACTORY_CLASS_NAME) {
            return false
        }
        // not calling lambda bootstrap method
        if (request.bootstrap.name !in LAMBDA_METAFACTORY_METHOD_NAMES) {
            return false
        }
        // not enough arguments
        if (request.arguments.size < 3) {
            return false
        }
        // unsupported lambda structure
        return request.arguments[0] is MethodType && request.arguments[1] is MethodHandle && request.arguments[2] is MethodType
    }

    /**
     * Captures information about a Lambda function.
     */
    data class LambdaAttribute(
        val intf: Type, // lambda interface
        val target: MethodHandle, // target method for lambda
    ) : EntityAttribute {
        companion object {
            /**
             * This key is read by consumers of the lambda attribute and must stay stable.
             */
            const val ATTRIBUTE_KEY = "lambda"
        }
    }

    /**
     * A [LambdaMetafactory] method provides arguments in the form:
     * - `invokedType: MethodType`
     * - `implementation: MethodHandle`
     * - `samMethodType: MethodType`
     * - [additionalBridges]
     *
     * Note that in most cases the [invokedType]'s return type represents the [FunctionalInterface] used.
     */
    private fun resolveLambda(request: InvokeDynamicRequest): BoneValue {
        val implementation = request.arguments[1] as MethodHandle
        val signature = createLambdaBootstrapMethodSignature(implementation)

        // The lambda invoker takes no arguments, so captured call site values are dropped here.
        // The implementation is reachable only through LambdaAttribute.
        val expression = expressionFactory.invoke(
            InvokeKinds.STATIC_KIND,
            owner = signature.owner,
            name = signature.name,
            descriptor = signature.descriptor,
            values = emptyList(),
        )
        expression.tag(DYNAMIC)
        expression.attributes[LambdaAttribute.ATTRIBUTE_KEY] = LambdaAttribute(
            intf = request.descriptor.returns,
            target = implementation,
        )
        return expression as BoneValue
    }

    private fun createLambdaBootstrapMethodSignature(implementation: MethodHandle): MethodSignature {
        // NOTE: inferring a specific lambda from a synthesized class is very fragile, many unrelated factors from the invocation of `InvokeDynamic`
        // impact the name, descriptor and flags really render this pointless.
        // Instead we create here an anonymous nested class which can be referenced in control flow analysis, data flow analysis will need to handle
        // `Invoker_*.invoke` instead of the concrete implementation in a particular lambda case without linkage to the lambda itself.
        val lambdaName = implementation.name.name
        // Every non-word character (regex \W) becomes an underscore, so a synthetic name like
        // "lambda$run$0" yields "lambda_run_0" and the invoker is named Invoker_lambda_run_0. Two
        // implementations in one owner whose names differ only in such characters map to the same
        // invoker class.
        val invokerNameSuffix = NON_WORD_CHARACTERS.replace(lambdaName, "_")
        val invokerName = nestedClassName(implementation.owner, INVOKER_NESTED_CLASS_NAME_PREFIX + invokerNameSuffix)
        val parameters = emptyList<Type>()                 // invoker has no parameters
        // The invoker's return type is its own nested class, built from the class name descriptor.
        // For example, owner a/B with target lambda$f$0 returns La/B$Invoker_lambda_f_0;.
        val returns = typeFactory.create(org.objectweb.asm.Type.getType(invokerName.descriptor)) // invoker returns invoker class type
        val descriptor = MethodDescriptor(parameters, returns)
        val signature = MethodSignature(
            owner = invokerName,
            name = INVOKER_INVOKE_METHOD_NAME,
            descriptor = descriptor,
            qualifiers = Qualifiers.of("static", "synthetic"),
        )
        // The signature, its return type and its parameter types are all tagged PREFIX. The
        // fallback path tags them the same way.
        signature.tag(DataTags.PREFIX)
        signature.returns.tag(DataTags.PREFIX)
        signature.parameters.forEach { it.tag(DataTags.PREFIX) }
        return signature
    }

    /**
     * Descriptor data of a bootstrap method.
     *
     * The context argument values depend on the invoke dynamic used.
     */
    data class BootstrapAttribute(
        val signature: MethodSignature,
    ) : EntityAttribute {
        companion object {
            /**
             * This key is read by consumers of the bootstrap attribute and must stay stable.
             */
            const val ATTRIBUTE_KEY = "bootstrap"
        }
    }

    /**
     * A not recognized [org.objectweb.asm.tree.InvokeDynamicInsnNode] is converted to a call site using an invoker description derived from its call site.
     */
    private fun resolveFallback(request: InvokeDynamicRequest): BoneValue {
        val signature = createFallbackBootstrapMethodSignature(request)

        // first include all call site values
        val args = request.values.toMutableList()
        // then add all extra arguments as constants
        request.arguments.forEach { arg -> args.add(constantManager.create(arg)) }

        val expression = expressionFactory.invoke(
            InvokeKinds.STATIC_KIND,
            owner = signature.owner,
            name = signature.name,
            descriptor = signature.descriptor,
            values = args
        )
        expression.tag(DYNAMIC)
        expression.attributes[BootstrapAttribute.ATTRIBUTE_KEY] = BootstrapAttribute(request.bootstrap.toSignature())
        return expression as BoneValue
    }

    private fun createFallbackBootstrapMethodSignature(request: InvokeDynamicRequest): MethodSignature {
        // creating an invoker class from a bootstrap descriptor is fragile,
        // we do not take into account the descriptor of the call site,
        // only the bootstrap descriptor, this requires arguments to bootstrap type providers.

        // create a SHA1 hash describing the class name from the bootstrap descriptor
        val bootstrapDescriptor = request.bootstrap.descriptor
        val hasher = Hashing.sha1().newHasher()
        // Parameter descriptors go in first, in order, and the return descriptor goes in last.
        // Changing this order or the charset changes every fallback invoker name.
        bootstrapDescriptor.parameters.forEach { hasher.putString(it.java.descriptor, StandardCharsets.UTF_8) }
        hasher.putString(bootstrapDescriptor.returns.java.descriptor, StandardCharsets.UTF_8)
        val hashText = hasher.hash().toString()

        // Only the first 8 hex characters of the SHA-1 are kept, so call sites with the same name
        // and the same bootstrap descriptor always share one invoker. Example: name
        // "makeConcatWithConstants" with a hash starting "3f2a91c0" gives
        // Invoker_makeConcatWithConstants_3f2a91c0.
        val invokerNameSuffix = "${request.name.name}_${hashText.substring(0, 8)}"         // hashed to match usages
        val invokerName = nestedClassName(request.bootstrap.owner, INVOKER_NESTED_CLASS_NAME_PREFIX + invokerNameSuffix)
        val parameters = request.descriptor.parameters.toMutableList()                    // invoker needs all direct arguments
        // Each static bootstrap argument becomes one Object parameter, in the same order in which
        // resolveFallback appends the constants. The descriptor arity then equals call site values
        // plus bootstrap arguments.
        request.arguments.forEach { _ -> parameters.add(JavaObject) }
        val descriptor = MethodDescriptor(parameters, request.descriptor.returns)       // preserve call site return type
        val signature = MethodSignature(
            owner = invokerName,
            name = INVOKER_INVOKE_METHOD_NAME,
            descriptor = descriptor,
            qualifiers = Qualifiers.of("static", "synthetic"),
        )
        signature.tag(DataTags.PREFIX)
        signature.returns.tag(DataTags.PREFIX)
        parameters.forEach { it.tag(DataTags.PREFIX) }
        return signature
    }

    private fun nestedClassName(parent: ClassName, name: String): ClassName {
        // The result is the JVM nested class convention, for example a/B plus Invoker_x gives
        // a/B$Invoker_x.
        return classNameFactory.create("${parent.internalName}\$$name")
    }

    companion object {
        val DYNAMIC = Tag("dynamic")

        private val log = KotlinLogging.logger {}

        private val LAMBDA_METAFACTORY_CLASS_NAME = ClassName.of(LambdaMetafactory::class)
        private val LAMBDA_METAFACTORY_METHOD_NAME = MethodName("metafactory")
        private val LAMBDA_METAFACTORY_ALT_METHOD_NAME = MethodName("altMetafactory")
        private val LAMBDA_METAFACTORY_METHOD_NAMES = setOf(LAMBDA_METAFACTORY_METHOD_NAME, LAMBDA_METAFACTORY_ALT_METHOD_NAME)
        private val INVOKER_NESTED_CLASS_NAME_PREFIX = "Invoker_"
        private val INVOKER_INVOKE_METHOD_NAME = MethodName("invoke")
        private val NON_WORD_CHARACTERS = Regex("\\W")
    }
}
