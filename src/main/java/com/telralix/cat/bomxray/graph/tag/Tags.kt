package com.telralix.cat.bomxray.graph.tag

/**
 * Key of the [TagsAttribute] in an entity's attributes.
 */
private const val TAGS = "tags"

/**
 * A snapshot of the tags, in the order they were added.
 */
val Taggable.tags: Set<Tag>
  get() = synchronized(attributes) {
    (attributes[TAGS] as TagsAttribute?)?.toSet() ?: emptySet()
  }

/**
 * Adds the tag unless one of the same name is present (that one is kept); returns the receiver.
 */
infix fun <T : Taggable> T.tag(tag: Tag): T = apply {
  // Locking the map makes create-then-add one step, so two threads cannot each create their own
  // TagsAttribute.
  synchronized(attributes) {
    (attributes.getOrPut(TAGS) { TagsAttribute() } as TagsAttribute).add(tag)
  }
}

/**
 * Each tag is added under its own lock, so another thread may observe only some of them.
 */
fun <T : Taggable> T.tag(vararg tags: Tag): T = apply {
  tags.forEach { tag(it) }
}

/**
 * Removes the tag of the same name, whatever its value.
 */
fun <T : Taggable> T.untag(tag: Tag): T = apply {
  synchronized(attributes) {
    (attributes[TAGS] as TagsAttribute?)?.remove(tag)
  }
}

/**
 * True if a tag with any of the given names is present.
 */
fun Taggable.hasTag(vararg tags: Tag): Boolean = this.tags.let { present -> tags.any { it in present } }

/**
 * The stored tag of the same name, with its value; fails if absent.
 */
fun Taggable.getTag(tag: Tag): Tag = tags.firstOrNull { it == tag } ?: throw NoSuchElementException("Missing tag: ${tag.name}")
