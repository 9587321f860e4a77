/*
 * Sets an artifact view's artifact type attribute to "android-classes-jar", so resolving the view
 * selects Android class jars instead of the variant's default artifact.
 */
package kotlinx.library.watchdog

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.artifacts.type.ArtifactTypeDefinition

internal object AndroidClassesArtifactAction : Action<ArtifactView.ViewConfiguration> {
    override fun execute(config: ArtifactView.ViewConfiguration) {
        config.attributes.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, "android-classes-jar")
    }
}
