/*
 * Wraps a resolved Maven artifact as a container. Its file is handed to TFileContainer for reading
 * entries, and its Maven fields are turned into package URL coordinates that also form the
 * container id.
 */
package com.telralix.cat.bomxray.workspace.container.artifact

import com.telralix.cat.bomxray.common.PackageUrlHelper
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.truezip.TFileContainer
import org.eclipse.aether.artifact.Artifact
import com.github.packageurl.PackageURL as PackageUrl

/**
 * [Container] implementation to support processing of artifacts.
 */
class ArtifactContainer(val artifact: Artifact)
    : TFileContainer(artifact.file), Container.HasCoordinates
{
    // The type comes from the artifact's extension, and the classifier is passed through as given.
    override val coordinates: PackageUrl = PackageUrlHelper.maven(
        groupId = artifact.groupId,
        artifactId = artifact.artifactId,
        version = artifact.version,
        type = artifact.extension,
        classifier = artifact.classifier
    )

    // The id is ID_PREFIX, a colon, then the coordinates' string form, so artifacts with equal
    // coordinates get equal ids.
    override val id = "$ID_PREFIX:$coordinates"

    override fun toString() = ToStringBuilder.create(this)
        .add(coordinates)
        .add(file.path)
        .build()

    companion object {
        /**
         * String prefix used for all [Container.id]s for [ArtifactContainer]s.
         */
        const val ID_PREFIX = "artifact"
    }
}
