/*
 * Exposes one class's bytecode as a container entry of type CLASS. The byte source is built once
 * from the class, and its filename serves as the entry path.
 */
package com.telralix.cat.bomxray.workspace.container.file

import com.google.common.io.ByteSource
import com.telralix.cat.bomxray.common.ClassByteSource
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import com.telralix.cat.bomxray.workspace.container.ContainerEntryType
import com.telralix.cat.bomxray.workspace.container.ContainerHelper

/**
 * Single class file as a [ContainerEntry].
 */
class ClassContainerEntry(
    override val container: ClassContainer,
    private val klass: Class<*>
) : ContainerEntry {

    /**
     * Created eagerly at construction, so path and bytes both come from this one source.
     */
    private val classBytes = ClassByteSource.create(klass)

    override val path: String = classBytes.filename

    override val type = ContainerEntryType.CLASS

    override val bytes: ByteSource
        get() = classBytes

    /**
     * A single class holds no nested container, so this always throws the error built by
     * ContainerHelper.
     */
    override fun asContainer(): Container {
        throw ContainerHelper.nestedContainerUnsupported()
    }

    /**
     * Entries are equal when they wrap the same class, and the owning container is ignored;
     * hashCode uses the class to match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ClassContainerEntry
        if (klass != other.klass) return false

        return true
    }

    override fun hashCode(): Int {
        return klass.hashCode()
    }

    override fun toString() = ToStringBuilder.create(this)
        .add("path", path)
        .add("type", type)
        .build()
}
