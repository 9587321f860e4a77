/*
 * Handles one project. When the watchdog is disabled, only exemption annotations are added.
 * Otherwise explicit API mode is required at the configured level, and a suggestion may be logged.
 */
package kotlinx.library.watchdog

import org.gradle.api.Action
import org.gradle.api.Project

internal class ProjectWatchdogAction(
    private val extension: WatchdogGradleExtension,
    private val plugin: WatchdogSupportPlugin,
) : Action<Project> {
    override fun execute(project: Project) {
        // Returning early skips both the explicit-API requirement and the ABI-validation
        // suggestion.
        if (!extension.enabled.get()) {
            plugin.addExemptionAnnotationsWithoutChecks(project)
            return
        }
        plugin.requireExplicitApiMode(project, extension.explicitApiRequirement.get())

        if (extension.suggestAbiValidation.get() && !WatchdogSupportPlugin.hasAbiValidation(project)) {
            project.logger.warn(
                WatchdogSupportPlugin.abiValidationSuggestion(
                    project.path,
                    WatchdogSupportPlugin.kotlinPluginVersion(project)
                )
            )
        }
    }
}
