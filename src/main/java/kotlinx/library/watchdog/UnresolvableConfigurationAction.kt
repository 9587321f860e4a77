/*
 * Makes a configuration that only declares dependencies. It is neither consumable nor resolvable,
 * so its entries take effect only through configurations that extend it.
 */
package kotlinx.library.watchdog

import org.gradle.api.Action
import org.gradle.api.artifacts.Configuration

internal object UnresolvableConfigurationAction : Action<Configuration> {
    override fun execute(configuration: Configuration) {
        configuration.isCanBeConsumed = false
        configuration.isCanBeResolved = false
        configuration.description = "Dependencies whose types the public API can expose although they aren't published transitively"
    }
}
