/*
 * Registers each class of the task's skeleton containers, together with any already in the shared
 * builder context, in the context's entry map keyed by class name. Where a name repeats, the later
 * class replaces the earlier one. Phantom classes abort the run. Colliding names are gathered
 * while registering and, when purgeDuplicates is true, removed from the map afterwards.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.google.common.collect.LinkedHashMultimap
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.workspace.WorkspaceEntry
import com.telralix.cat.bomxray.workspace.container.SkeletonContainer
import mu.KotlinLogging

class RegisterClassesTask(
        private val models: List<SkeletonContainer>) : Task
{
  // When true, every entry for a duplicated name is removed, including the surviving one.
  var purgeDuplicates = false
    private set
  
  override fun run(context: TaskContext) {
    log.info { "Register classes" }

    val builderContext = context.attributes.require(WorkspaceBuilderContext::class)
    val containers = builderContext.containers
    val entries = builderContext.entries
    
    // The empty check follows the merge, so it fails only when neither the context nor models
    // supply a container.
    containers.addAll(models)

    if (containers.isEmpty()) {
      throw IllegalStateException("One or more skeleton containers required")
    }
    
    val duplicateClasses = LinkedHashMultimap.create<ClassName, WorkspaceEntry>()
    
    containers.forEach { container ->
      log.debug { "Register: $container" }
      
      container.classes.forEach { klass ->
        log.trace { "Register: $klass" }
        
        if (klass.isPhantom) {
          throw IllegalStateException("Phantom `$klass` declared in container: $container")
        }

        val className = klass.name
        
        val entry = WorkspaceEntry(
                container = container,
                klass = klass,
        )
        
        // a previous entry for the same name means a duplicate; record both the new and the replaced entry
        entries.put(className, entry)?.also { replaced ->
          if (!duplicateClasses.containsKey(className)) {
            // The new entry is recorded only on a name's first collision; the replaced entry is
            // recorded every time.
            duplicateClasses.put(className, entry)
          }
          duplicateClasses.put(className, replaced)
          
          log.trace { "Duplicate class: $className; $klass (${entry.container.id}) replaces ${replaced.klass} (${replaced.container.id})" }
        }
      }
    }
    
    if (!duplicateClasses.isEmpty()) {
      // Counts distinct duplicated names, not entries.
      log.warn { "Detected ${duplicateClasses.keySet().size} duplicate classes" }
      if (purgeDuplicates) {
        log.warn { "Purging duplicate entries" }
        // Removal is by name, so the class that won the collision is dropped as well.
        duplicateClasses.keySet()
                .forEach { entries.remove(it) }
      }
    }
  }
  
  companion object {
    private val log = KotlinLogging.logger {}
  }
}
