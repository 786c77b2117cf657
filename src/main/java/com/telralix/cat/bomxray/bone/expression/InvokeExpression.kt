package com.telralix.cat.bomxray.bone.expression

/**
 * Marks expressions that invoke a method.
 */
interface InvokeExpression
