package com.telralix.cat.bomxray.common

import com.github.packageurl.PackageURL
import java.util.TreeMap

/**
 * Builds package URLs for artifact coordinates.
 */
object PackageUrlHelper {
  /**
   * `pkg:maven/group/artifact@version?classifier=..&type=..`; blank type or classifier are left out.
   */
  fun maven(groupId: String, artifactId: String, version: String, type: String?, classifier: String?): PackageURL {
    // TreeMap keeps the qualifiers in key order, classifier before type, for the same inputs every
    // time.
    val qualifiers = TreeMap<String, String>()
    if (!type.isNullOrBlank()) {
      qualifiers["type"] = type
    }
    if (!classifier.isNullOrBlank()) {
      qualifiers["classifier"] = classifier
    }
    // The final null leaves the subpath out.
    return PackageURL(PackageURL.StandardTypes.MAVEN, groupId, artifactId, version, qualifiers, null)
  }
}
