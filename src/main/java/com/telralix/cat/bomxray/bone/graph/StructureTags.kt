/*
 * Defines the structural tags under the "st" prefix. Flag tags such as STATIC or LOCAL stand
 * alone. Basis tags such as INDEX or LINE are combined by the helper functions with a value, so a
 * value tag keeps its basis name, as with index(3) built from INDEX. Every tag is built once, when
 * the object initialises, and each is derived from PREFIX.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.BoneOperator
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Structural tags (kinds, positions, labels, scopes); the value functions keep the name of their
 * basis constant and carry the value.
 */
object StructureTags {
    /**
     * Must stay the first property: every other tag is built from it while the object initialises,
     * and a tag declared above it would read PREFIX before it is set.
     */
    val PREFIX = Tag.of("st")

    val ANONYMOUS = Tag.of(PREFIX, "anonymous")
    val CASE_DEFAULT = Tag.of(PREFIX, "case-default")
    val EXCEPTION = Tag.of(PREFIX, "exception")
    val FINALLY = Tag.of(PREFIX, "finally")
    val LABEL_HEAD = Tag.of(PREFIX, "label-head")
    val LABEL_JUMP = Tag.of(PREFIX, "label-jump")
    val LABEL_NEXT = Tag.of(PREFIX, "label-next")
    val LABEL_SENTINEL = Tag.of(PREFIX, "label-sentinel")
    val LOCAL = Tag.of(PREFIX, "local")
    val NESTED = Tag.of(PREFIX, "nested")
    val RETURN_TYPE = Tag.of(PREFIX, "return-type")
    val STATIC = Tag.of(PREFIX, "static")

    /**
     * These are the basis tags. Each is used bare, or through its matching function below, which
     * combines it with a value.
     */
    val ARITY = Tag.of(PREFIX, "arity")
    val BLOCK = Tag.of(PREFIX, "block")
    val CASE = Tag.of(PREFIX, "case")
    val INDEX = Tag.of(PREFIX, "index")
    val KIND = Tag.of(PREFIX, "kind")
    val LABEL = Tag.of(PREFIX, "label")
    val LINE = Tag.of(PREFIX, "line")
    val OPERATOR = Tag.of(PREFIX, "operator")
    val ORDER = Tag.of(PREFIX, "order")
    val SCOPE = Tag.of(PREFIX, "scope")

    /**
     * Like the other value functions, this passes the value through Tag.of with its basis, so
     * arity(x) and ARITY share the "arity" name.
     */
    fun arity(arity: BoneExpression.Arity): Tag = Tag.of(ARITY, arity)

    fun block(label: BoneLabel): Tag = Tag.of(BLOCK, label)

    fun case(key: Int): Tag = Tag.of(CASE, key)

    fun index(index: Int): Tag = Tag.of(INDEX, index)

    /** Kind of a value, statement or monitor. */
    fun kind(kind: Any): Tag = Tag.of(KIND, kind)

    fun label(label: BoneLabel): Tag = Tag.of(LABEL, label)

    fun line(line: Int): Tag = Tag.of(LINE, line)

    fun operator(operator: BoneOperator): Tag = Tag.of(OPERATOR, operator)

    fun order(order: Int): Tag = Tag.of(ORDER, order)

    fun scope(scope: BoneScope): Tag = Tag.of(SCOPE, scope)
}
