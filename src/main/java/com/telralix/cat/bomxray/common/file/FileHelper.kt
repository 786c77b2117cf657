package com.telralix.cat.bomxray.common.file

/**
 * File name helpers on `/`-separated paths.
 */
object FileHelper {
  /**
   * Last segment of the path, e.g. `C.class` of `a/b/C.class`.
   */
  fun filename(path: String): String = path.substringAfterLast('/')

  /**
   * Text after the last dot of the file name, or an empty string when it has none.
   */
  fun extension(filename: String): String {
    val name = filename(filename)
    val i = name.lastIndexOf('.')
    // Dots in directory names are ignored; ".gitignore" gives "gitignore" and "a." gives an empty
    // string.
    return if (i < 0) "" else name.substring(i + 1)
  }
}
