/*
 * Turns class-file entries of a container into skeleton classes. accept filters the entries.
 * extract parses the bytes into an ASM ClassNode with ClassNodeFactory and maps that node to a
 * JavaClass with ClassFactory. If a consumer is set, extract then hands it both objects. Prototype
 * scope gives each injection point its own instance, so a consumer set on one instance does not
 * reach the others.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.java.asm.skeleton.ClassFactory
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import com.telralix.cat.bomxray.workspace.inspect.InspectorSupport
import java.util.function.BiConsumer
import javax.inject.Inject
import org.objectweb.asm.tree.ClassNode
import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope(SCOPE_PROTOTYPE)
class ClassInspector(@Inject private val classNodeFactory: ClassNodeFactory,
                     @Inject private val classFactory: ClassFactory) : InspectorSupport() {
  /**
   * Optional callback that receives each extracted skeleton together with the ClassNode it came
   * from; it must be set before extract runs.
   */
  var consumer: BiConsumer<SkeletonClass, ClassNode>? = null

  override fun accept(entry: ContainerEntry): Boolean =
    entry.type.isKlass && !entry.path.startsWith("META-INF/versions/")

  override fun extract(entry: ContainerEntry): SkeletonClass {
    val classNode = classNodeFactory.create(entry.path, entry.bytes)
    val klass: JavaClass = classFactory.create(classNode)

    consumer?.accept(klass, classNode)

    return klass
  }
}
