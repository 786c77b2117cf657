package com.telralix.cat.bomxray.jackson

/**
 * Marks types that are written and read with Jackson.
 */
interface JacksonSerializable
