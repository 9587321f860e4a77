/*
 * When enabled, attaches the report task's data file as the outgoing artifact of the report
 * elements configuration. Resolving that configuration then builds the report first.
 */
package kotlinx.library.watchdog

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ConfigurablePublishArtifact
import org.gradle.api.provider.Property
import org.gradle.api.tasks.TaskProvider

internal class ReportElementsProjectAction(
    private val enabled: Property<Boolean>,
    private val project: Project,
    private val reportTask: TaskProvider<GenerateApiWatchdogReportTask>,
) : Action<Project> {
    override fun execute(it: Project) {
        // enabled is read when this action runs. If it is false, the configuration has no
        // artifact.
        if (!enabled.get()) return
        // named throws if no configuration with this name has been registered by this point.
        project.configurations.named("apiWatchdogReportElements").configure(
            Action<Configuration> { configuration ->
                configuration.outgoing.artifact(
                    reportTask.flatMap { task -> task.reportDataFile },
                    Action<ConfigurablePublishArtifact> { artifact -> artifact.builtBy(reportTask) }
                )
            }
        )
    }
}
