package com.telralix.cat.bomxray.skeleton.type

/**
 * Character primitive.
 */
interface CharacterType : Type
