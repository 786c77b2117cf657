/*
 * Renders bone model values, literals, types, member descriptors and signatures as compact
 * readable text, choosing the format by overload and by `when` on runtime type.
 * describe(BoneValue) recurses through nested expressions and their operands. Two mutable flags
 * affect every later call. useLabelDiagnosticNames switches how labels appear, and
 * truncateMethodParameters replaces parameter and argument lists with "(...)". As a Spring
 * @Component under the default singleton scope, one instance and its flags are shared by everyone
 * who injects it.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.BoneOperator
import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.value.BooleanLiteral
import com.telralix.cat.bomxray.bone.value.ByteLiteral
import com.telralix.cat.bomxray.bone.value.CharLiteral
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.value.DoubleLiteral
import com.telralix.cat.bomxray.bone.value.ExceptionValue
import com.telralix.cat.bomxray.bone.value.FloatLiteral
import com.telralix.cat.bomxray.bone.value.IntLiteral
import com.telralix.cat.bomxray.bone.value.Literal
import com.telralix.cat.bomxray.bone.value.LongLiteral
import com.telralix.cat.bomxray.bone.value.NullValue
import com.telralix.cat.bomxray.bone.value.ReferenceValue
import com.telralix.cat.bomxray.bone.value.ShortLiteral
import com.telralix.cat.bomxray.bone.value.StringLiteral
import com.telralix.cat.bomxray.bone.value.TypeLiteral
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.FieldDescriptor
import com.telralix.cat.bomxray.skeleton.MemberDescriptor
import com.telralix.cat.bomxray.skeleton.MemberHandle
import com.telralix.cat.bomxray.skeleton.MemberName
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.type.Type
import org.apache.commons.text.StringEscapeUtils
import org.springframework.stereotype.Component

/**
 * Textifier helper.
 */
@Component
class BoneTextifier {
    /**
     * If `true` then [BoneLabel] descriptions will use the `name` property instead of `toString`.
     */
    var useLabelDiagnosticNames = false

    /**
     * If `true`, then method parameter are omitted.
     */
    var truncateMethodParameters = false

    /**
     * Describe label.
     */
    fun describe(label: BoneLabel) = if (useLabelDiagnosticNames) label.name else label.toString()

    /**
     * Describe operator.
     */
    fun describe(operator: BoneOperator) = "`${operator.token}`"

    /**
     * Routes to the method or field overload by runtime type. Any other MemberDescriptor subtype
     * throws a RuntimeException naming the value and its class.
     */
    fun describe(descriptor: MemberDescriptor) = when (descriptor) {
        is MethodDescriptor -> describe(descriptor)
        is FieldDescriptor -> describe(descriptor)
        else -> throw RuntimeException("Unsupported descriptor: $descriptor (${descriptor::class.java})")
    }

    fun describe(type: Type) = type.name

    /**
     * Uses joinToString's default ", " separator, so types named int and long render as "int,
     * long".
     */
    fun describeTypes(types: List<Type>) = types.joinToString { describe(it) }

    fun describe(className: ClassName) = className.name

    fun describe(memberName: MemberName) = memberName.name

    /**
     * A field descriptor is rendered as its type name only.
     */
    fun describe(descriptor: FieldDescriptor) = describe(descriptor.type)

    /**
     * Example: parameters int and long returning void give "(int, long):void", or "(...):void"
     * when truncating.
     */
    fun describe(descriptor: MethodDescriptor) =
        if (truncateMethodParameters)
            "(...):${describe(descriptor.returns)}"
        else
            "(${describeTypes(descriptor.parameters)}):${describe(descriptor.returns)}"

    /**
     * Full form is "<owner.name(params):return>", for example "<Foo.bar(int):void>". The truncated
     * form drops the owner and descriptor.
     */
    fun describe(signature: MethodSignature) =
        if (truncateMethodParameters)
            "<${describe(signature.name)}(...)>"
        else
            "<${describe(signature.owner)}.${describe(signature.name)}${describe(signature.descriptor)}>"

    /**
     * Builds the same owner, name and descriptor layout as a method signature, taken from the
     * handle.
     */
    fun describe(handle: MemberHandle<*, *>) =
        if (truncateMethodParameters)
            "<\$${describe(handle.name)}(...)>"
        else
            "<${describe(handle.owner)}.${describe(handle.name)}${describe(handle.descriptor)}>"

    /**
     * Applies Java string escaping to quotes, backslashes and control characters, without adding
     * surrounding quotes.
     */
    private fun escape(value: String): String {
        return StringEscapeUtils.escapeJava(value)
    }

    /**
     * Converts the char to a one-character string so the same escaping applies.
     */
    private fun escape(value: Char): String {
        return StringEscapeUtils.escapeJava(value.toString())
    }

    /**
     * Fallback for untyped values, where each branch smart-casts and calls the matching overload.
     * Strings and chars are escaped but not quoted, numbers and booleans use toString, and
     * anything else throws.
     */
    fun describe(value: Any): String = when (value) {
        is BoneMethod -> describe(value)
        is Type -> describe(value)
        is MemberHandle<*, *> -> describe(value)
        is String -> escape(value)
        is Char -> escape(value)
        is Number, is Boolean -> value.toString()
        else -> throw RuntimeException("Unsupported value: $value (${value::class.java})")
    }

    /**
     * Uses the method's precomputed signature, whose descriptor joins parameters with "," and no
     * space, unlike describe(MethodDescriptor).
     */
    fun describe(value: BoneMethod) = value.signature

    /**
     * Every element goes through describe(Any), so one unsupported element makes the whole call
     * throw.
     */
    fun describeAny(values: List<Any>) = values.joinToString { describe(it) }

    fun describe(value: Literal<*>): String {
        // Suffixes L, F and D mark long, float and double literals, so a long 5 becomes "5L".
        // Chars get single quotes and strings double quotes around escaped text, so the string a"b
        // renders as "a\"b".
        return when (value) {
            is BooleanLiteral,
            is ByteLiteral,
            is ShortLiteral,
            is IntLiteral -> value.value.toString()

            is LongLiteral -> "${value.value}L"

            is FloatLiteral -> "${value.value}F"

            is DoubleLiteral -> "${value.value}D"

            is CharLiteral -> "'${escape(value.value)}'"

            is StringLiteral -> "\"${escape(value.value)}\""

            is TypeLiteral -> "${value.value.name}"

            else -> value.value.toString()
        }
    }

    /**
     * Prefixes tell value kinds apart: "%null", "@" for locals, "$" for temporaries and
     * "%caughtexception<T>" for a caught exception. Branches are tested in order, so the invoke
     * and field forms are matched before the generic BoneExpression case.
     */
    fun describe(value: BoneValue): String = when (value) {
        is NullValue -> "%null"

        is LocalVariable -> "@${value.name}"

        is TemporaryVariable -> "$${value.name}"

        is ExceptionValue -> "%caughtexception<${describe(value.type)}>"

        is ConstantValue -> describe(value.literal)

        is ReferenceValue ->
            describe(value.type)

        is StandardInvokeExpression -> {
            val receiver = describe(value.receiver)
            val method = describe(value.invoke.signature)
            val args = describeValues(value.values)

            // Example: receiver local r, signature <Foo.bar(int):void> and temporary argument t1
            // yield "`op` @r.<Foo.bar(int):void>($t1)", where op is the operator token. Arguments
            // are still described when truncation discards them.
            if (truncateMethodParameters)
                "${describe(value.operator)} $receiver.$method(...)"
            else
                "${describe(value.operator)} $receiver.$method($args)"
        }

        is FieldExpression -> "${describe(value.owner)}.<${describe(value.type)} ${describe(value.signature.name)}>"

        is BoneExpression -> {
            // Layout follows arity: nullary shows only the operator, binary is infix, and the
            // other arities put the operator before a comma-separated operand list.
            when (value.arity) {
                BoneExpression.Arity.NULLARY -> "${describe(value.operator)}"

                // Reads only the first two values, so fewer throws IndexOutOfBoundsException.
                // Example: locals a and b with token + render as "@a `+` @b".
                BoneExpression.Arity.BINARY -> "${describe(value.values[0])} ${describe(value.operator)} ${describe(value.values[1])}"

                BoneExpression.Arity.UNARY, BoneExpression.Arity.TERNARY, BoneExpression.Arity.NARY -> {
                    "${describe(value.operator)} ${describeValues(value.values)}"
                }
            }
        }
        else -> throw RuntimeException("Unhandled value: $value")
    }

    /**
     * Joins with ", ", recursing through describe(BoneValue) for each value.
     */
    fun describeValues(values: List<BoneValue>) = values.joinToString { describe(it) }
}
