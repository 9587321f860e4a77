/*
 * Keeps the dependency-exposure flag only while collection is off. For example, true with collect
 * true yields false.
 */
package kotlinx.library.watchdog

import org.gradle.api.Transformer
import org.gradle.api.provider.Provider

internal class DependencyExposureTransformer(
    private val collect: Provider<Boolean>,
) : Transformer<Boolean, Boolean> {
    override fun transform(dependencyExposure: Boolean): Boolean = dependencyExposure && !collect.get()
}
