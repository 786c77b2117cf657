/*
 * Resolves every class referenced by the workspace entries to either an existing entry's class or
 * a newly created phantom class. This covers supertypes, interfaces, annotations, field and method
 * descriptor types, thrown exceptions, and the fields and methods that Java methods access or
 * invoke. run wraps the builder context's entries and phantoms maps in synchronized views, submits
 * one sub-task per entry, and joins before reading the results. Every lookup funnels into
 * getClassOrPhantom(kind, name), which holds the phantoms lock while it checks phantoms, then
 * entries, then creates a phantom, so concurrent sub-tasks never create two phantoms for one name.
 * Afterwards the phantoms are gathered into a PhantomContainer, added to the entries, and the
 * container is stored in the context attributes.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.common.thread.InterruptHelper
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldDescriptor
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.PhantomClass
import com.telralix.cat.bomxray.skeleton.PhantomField
import com.telralix.cat.bomxray.skeleton.PhantomMethod
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonField
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.skeleton.type.ArrayType
import com.telralix.cat.bomxray.skeleton.type.ClassType
import com.telralix.cat.bomxray.skeleton.type.ReferenceType
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.workspace.WorkspaceEntry
import com.telralix.cat.bomxray.workspace.container.PhantomContainer

import java.util.Collections

import mu.KotlinLogging

/**
 * Resolve class references, creating phantoms for classes missing from the workspace entries.
 */
class ResolveClassesTask(
    val classNameFactory: ClassNameFactory,
): Task {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Synchronized view over the builder context's entries map, assigned by run before any
     * sub-task is submitted; writes through this view reach the underlying map, which is how
     * phantom entries become visible to later stages.
     */
    private lateinit var entries: MutableMap<ClassName, WorkspaceEntry>

    /**
     * Synchronized view over the builder context's phantoms; getClassOrPhantom locks on this same
     * wrapper object, which is also the lock a synchronizedMap uses internally, so compound
     * check-then-create steps stay atomic.
     */
    private lateinit var phantoms: MutableMap<ClassName, PhantomClass>

    override fun run(context: TaskContext) {
        log.info(ResolveClassesTaskRunClosure)

        // Prepare the workspace builder context so that we can easily access details there.
        // Be careful when making modifications to this state, the sub-tasks
        // will modify this state concurrently.
        val builderContext = context.attributes.require(WorkspaceBuilderContext::class)

        entries = Collections.synchronizedMap(builderContext.entries)
        phantoms = Collections.synchronizedMap(builderContext.phantoms)

        // Schedule each resolution as a separate sub-task
        for (entry in entries.values) {
            // Local class so each sub-task calls resolveClass on this outer task and shares its
            // entries and phantoms fields.
            class ResolveClassTask(val entry: WorkspaceEntry): Task {
                override fun run(context: TaskContext) {
                    resolveClass(entry)
                }

                override fun toString() = ToStringBuilder.create(this)
                    .add("entry", entry)
                    .build()
            }

            context.submit(ResolveClassTask(entry))
        }

        // Must precede reading phantoms: without waiting, the container could miss phantoms that
        // sub-tasks are still creating.
        context.join()

        // Collect all of the phantom classes into a container
        val container = PhantomContainer(phantoms.values.toList())

        // Add all of the phantom classes into the entries map, so that they may be
        // accessed in the future, and so that any sub-graph checks performed during
        // analysis stages can properly identify phantoms.

        phantoms.forEach() { (name, klass) ->
            entries[name] = WorkspaceEntry(container, klass)
        }

        // Publishes the container so later tasks can fetch it from the context attributes.
        context.attributes.set(container)
    }

    /**
     * Resolves supers, interfaces and annotations with definite kind hints and records them on the
     * entry, then walks fields and methods, whose resolution only creates phantoms or adds members
     * to them.
     */
    private fun resolveClass(entry: WorkspaceEntry) {
        // Checked before each class and again before each member, so cancellation is noticed
        // between units of work rather than only at task boundaries.
        InterruptHelper.maybeInterrupt()

        val klass = entry.klass

        log.trace { "Resolve class: $klass" }

        for (className in klass.supers) {
            // The CLASS_KIND hint upgrades an existing phantom only if that phantom is still
            // UNKNOWN_KIND.
            val superClass = getClassOrPhantom(ClassKinds.CLASS_KIND, className)

            log.trace { "Super: $superClass" }

            entry.supers.add(superClass)
        }

        for (className in klass.interfaces) {
            val interfaceClass = getClassOrPhantom(ClassKinds.INTERFACE_KIND, className)

            log.trace { "Interface: $interfaceClass" }

            entry.interfaces.add(interfaceClass)
        }

        for (annotation in klass.annotations) {
            val annotationClass = getClassOrPhantom(ClassKinds.ANNOTATION_KIND, annotation.name)

            log.trace { "Annotation: $annotation" }

            entry.annotations.add(annotationClass)
        }

        // Resolve all the class members

        for (field in klass.fields) {
            InterruptHelper.maybeInterrupt()
            resolveField(field)
        }

        for (method in klass.methods) {
            InterruptHelper.maybeInterrupt()
            resolveMethod(method)
        }
    }

    private fun resolveField(field: SkeletonField) {
        log.trace { "Resolve field: $field" }

        val descriptor = field.descriptor

        resolveFieldDescriptor(descriptor)
    }

    private fun resolveFieldDescriptor(descriptor: FieldDescriptor) {
        log.trace { "Resolve field descriptor: $descriptor" }

        // Called for its side effect of creating a phantom for a missing type; null means the type
        // maps to no class, as getClassOrPhantom(Type) describes.
        val type = getClassOrPhantom(descriptor.type)

        if (type != null) {
            log.trace { "Type: $type" }
        }
    }

    private fun resolveMethod(method: SkeletonMethod) {
        log.trace { "Resolve method: $method" }

        val descriptor = method.descriptor

        resolveMethodDescriptor(descriptor)

        // Exceptions may be null, in which case none are resolved; each listed exception is
        // resolved with the CLASS_KIND hint.
        method.exceptions?.let { exceptions ->
            exceptions.forEachIndexed() { i, className ->
                val exceptionClass = getClassOrPhantom(ClassKinds.CLASS_KIND, className)

                log.trace { "Exception[$i]: $exceptionClass" }
            }
        }

        // Only JavaMethod exposes accessed fields and invoked methods; other methods resolve just
        // their descriptor and exceptions.
        if (method is JavaMethod) {
            for (signature in method.accessedFields) {
                resolveField(signature)
            }

            for (invocation in method.invokedMethods) {
                resolveMethod(invocation.signature)
            }
        }
    }

    private fun resolveMethod(signature: MethodSignature) {
        // A call site does not reveal whether its owner is a class or an interface, so the lookup
        // passes UNKNOWN_KIND, which never overrides a known kind.
        val owner = getClassOrPhantom(ClassKinds.UNKNOWN_KIND, signature.owner)

        // Only create a phantom method if the owner is a phantom
        if (owner is PhantomClass) {
            val phantom = createPhantomMethod(owner, signature)

            // Different sub-tasks can add members to the same phantom at once, so the owner itself
            // serves as the lock.
            synchronized(owner) {
                owner.addMethod(phantom)
            }
        }

        // The method's parameter and return types are resolved whether or not the owner is a phantom.
        resolveMethodDescriptor(signature.descriptor)
    }

    private fun resolveMethodDescriptor(descriptor: MethodDescriptor) {
        log.trace { "Resolve method descriptor: $descriptor" }

        descriptor.parameters.forEachIndexed() { i, parameterType ->
            val parameterClass = getClassOrPhantom(parameterType)

            if (parameterClass != null) {
                log.trace { "Parameter[$i]: $parameterClass" }
            }
        }

        getClassOrPhantom(descriptor.returns)?.let { returnType ->
            log.trace { "Return type: $returnType" }
        }
    }

    private fun resolveField(signature: FieldSignature) {
        log.trace { "Resolve field signature: $signature" }

        val owner = getClassOrPhantom(ClassKinds.UNKNOWN_KIND, signature.owner)

        // Only create a phantom field if the owner is a phantom
        if (owner is PhantomClass) {
            val phantom = createPhantomField(owner, signature)

            synchronized(owner) {
                owner.addField(phantom)
            }
        }

        resolveFieldDescriptor(signature.descriptor)
    }

    /**
     * Example: the first lookup of a missing name X with UNKNOWN_KIND creates an UNKNOWN phantom;
     * a later INTERFACE_KIND lookup turns it into an interface; a following CLASS_KIND lookup
     * leaves it an interface. Classes found in entries are returned unchanged, since kind upgrades
     * apply only to phantoms.
     */
    private fun getClassOrPhantom(kind: ClassKind, name: ClassName): SkeletonClass {
        synchronized(phantoms) {
            var klass: SkeletonClass? = phantoms[name]

            if (klass == null) {
                entries[name]?.let { entry ->
                    klass = entry.klass
                } ?: run {
                    log.trace { "Create phantom: $kind $name" }

                    klass = PhantomClass().apply {
                        this.kind = kind
                        this.name = name
                    }

                    phantoms[name] = klass as PhantomClass
                }
            }
            else if (klass!!.kind == ClassKinds.UNKNOWN_KIND && kind != ClassKinds.UNKNOWN_KIND) {
                // Done under the phantoms lock, so two sub-tasks cannot interleave a read and an
                // upgrade of the same phantom's kind.
                klass!!.kind = kind
            }

            return klass!!
        }
    }

    /**
     * Array types are unwrapped one level per recursive call until a non-array element type
     * remains. Any type matching none of the branches yields null.
     */
    private fun getClassOrPhantom(type: Type): SkeletonClass? {
        when (type) {
            is ArrayType -> return getClassOrPhantom(type.elementType)

            is ClassType -> {
                val className = classNameFactory.create(type)
                return getClassOrPhantom(ClassKinds.UNKNOWN_KIND, className)
            }

            is ReferenceType -> {
                log.warn { "Unable to determine phantom for reference-type: $type" }
            }
        }

        return null
    }

    /**
     * Builds the phantom method from the call-site signature alone, with the phantom owner as its
     * declaring class.
     */
    private fun createPhantomMethod(owner: SkeletonClass, signature: MethodSignature): PhantomMethod {
        return PhantomMethod().apply {
            this.declaringClass = owner
            this.qualifiers = signature.qualifiers
            this.name = signature.name
            this.descriptor = signature.descriptor
        }
    }

    private fun createPhantomField(owner: SkeletonClass, signature: FieldSignature): PhantomField {
        return PhantomField().apply {
            this.declaringClass = owner
            this.qualifiers = signature.qualifiers
            this.name = signature.name
            this.descriptor = signature.descriptor
        }
    }
}
