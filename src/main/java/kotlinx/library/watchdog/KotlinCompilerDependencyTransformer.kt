/*
 * Turns a version string into a dependency on the Kotlin compiler artifact. For example, version V
 * yields org.jetbrains.kotlin:kotlin-compiler:V.
 */
package kotlinx.library.watchdog

import org.gradle.api.Transformer
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.dsl.DependencyHandler

internal class KotlinCompilerDependencyTransformer(
    private val dependencyHandler: DependencyHandler,
) : Transformer<Dependency, String> {
    override fun transform(version: String): Dependency {
        return dependencyHandler.create("org.jetbrains.kotlin:kotlin-compiler:$version")
    }
}
