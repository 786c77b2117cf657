/*
 * Checks that, with BoneJacksonModule registered, a BoneOperator is written as a JSON string of
 * its name and read back as the same constant.
 */
package com.telralix.cat.bomxray.bone

import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.telralix.cat.bomxray.bone.expression.BoneOperator
import com.telralix.cat.bomxray.bone.expression.BoneOperators
import com.telralix.cat.bomxray.bone.jackson.BoneJacksonModule
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class BoneJacksonModuleTest {
  private val mapper = ObjectMapper().registerModule(BoneJacksonModule())

  @Test
  fun `operators are written by name, read back, and unknown names are refused`() {
    val json = mapper.writeValueAsString(BoneOperators.INVOKE_DYNAMIC)

    assertEquals("\"invoke-dynamic\"", json)
    assertEquals(BoneOperators.INVOKE_DYNAMIC, mapper.readValue(json, BoneOperator::class.java))
    // A name that matches no operator must raise JsonMappingException when read.
    assertThrows(JsonMappingException::class.java) { mapper.readValue("\"no-such\"", BoneOperator::class.java) }
  }
}
