/*
 * Sets up a configuration that can only be resolved, applies the caller's configure block, then
 * aligns its attributes and resolution with the compile classpath.
 */
package kotlinx.library.watchdog

import org.gradle.api.Action
import org.gradle.api.artifacts.Configuration
import org.gradle.api.provider.Provider

internal class ClasspathViewConfigurationAction(
    private val description: String,
    private val configure: Configuration.() -> Unit,
    private val compileDependencies: Provider<Configuration>,
    private val plugin: WatchdogSupportPlugin,
) : Action<Configuration> {
    override fun execute(viewConfiguration: Configuration) {
        viewConfiguration.isCanBeConsumed = false
        viewConfiguration.isCanBeResolved = true
        viewConfiguration.description = description
        viewConfiguration.configure()

        // This runs after the caller's block. shouldResolveConsistentlyWith makes versions
        // resolved here match those resolved for compilation.
        val compileClasspath = compileDependencies.get()
        plugin.copyFrom(viewConfiguration.attributes, compileClasspath.attributes)
        viewConfiguration.shouldResolveConsistentlyWith(compileClasspath)
    }
}
