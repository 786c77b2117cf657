package com.telralix.cat.bomxray.graph.export.dot

/**
 * Key of a Graphviz attribute; `toString()` gives the attribute name.
 */
interface DotAttribute
