/*
 * Parses a method signature string into a MethodSignature by cutting it into class name, method
 * name and descriptor, passing each piece to its own injected factory, then tagging the result
 * with DataTags.PREFIX. Malformed input fails fast through require, which throws
 * IllegalArgumentException.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers

import org.springframework.stereotype.Component

@Component
public class MethodSignatureFactoryImpl(
    private val classNameFactory: ClassNameFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
): MethodSignatureFactory {

    override fun create(signature: String): MethodSignature {
        // The last dot separates class from method, so for a.b.C.m(I)V dindex is 5, giving class
        // a.b.C, method m and descriptor (I)V.
        val dindex = signature.lastIndexOf('.')
        require (dindex >= 0) {
            "Invalid method-signature: $signature"
        }

        // Searching from the dot ensures the parenthesis comes after it; input with no such
        // parenthesis is rejected.
        val pindex = signature.indexOf('(', dindex)

        require(pindex >= 0) {
            "Invalid method-signature: $signature"
        }

        val className = classNameFactory.create(signature.substring(0, dindex))
        val methodName = methodNameFactory.create(signature.substring(dindex + 1, pindex))
        val methodDescriptor = methodDescriptorFactory.create(signature.substring(pindex))

        // The signature gets one PREFIX tag; the return type and each parameter get one.
        return MethodSignature(
            className,
            methodName,
            methodDescriptor,
            Qualifiers.empty()
        ).apply { tag(DataTags.PREFIX) }
            .apply { returns.tag(DataTags.PREFIX) }
            .apply {
                // tags each parameter
                parameters.forEach { parameter ->
                    parameter.tag(DataTags.PREFIX)
                }
            }
    }
}
