package kotlinx.library.watchdog

import org.gradle.api.Action
import org.gradle.api.artifacts.Configuration

internal object UnresolvableConfigurationAction : Action<Configuration> {
    override fun execute(toConfiguration: Configuration) {
        // Neither consumable nor resolvable, so it only declares dependencies that other
        // configurations extend.
        toConfiguration.isCanBeConsumed  = false
        toConfiguration.isCanBeResolved = false
        toConfiguration.description = "Dependencies whose types the public API can expose although they aren't published transitively"
    }
}
