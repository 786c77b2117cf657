package com.telralix.cat.bomxray.workspace.container

import com.telralix.cat.bomxray.skeleton.ClassName
import com.github.packageurl.PackageURL as PackageUrl
import java.time.Instant

/**
 * Container manifest file.
 */
data class SkeletonContainerManifest(
    val id: String,
    val coordinates: PackageUrl,
    val classes: Map<String, ClassName>,
    val created: Instant
)
