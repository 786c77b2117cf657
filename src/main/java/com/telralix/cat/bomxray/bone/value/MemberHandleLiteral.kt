/*
 * Literal that holds a MemberHandle of any type arguments as its constant.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.skeleton.MemberHandle

class MemberHandleLiteral(value: MemberHandle<*, *>) : Literal<MemberHandle<*, *>>(value)
