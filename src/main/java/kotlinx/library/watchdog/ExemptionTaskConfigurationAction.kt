/*
 * Orders the report task after the exemption task and skips it whenever the exemption task is in
 * the graph.
 */
package kotlinx.library.watchdog

import org.gradle.api.Action
import org.gradle.api.provider.Property
import org.gradle.api.tasks.TaskProvider

internal class ExemptionTaskConfigurationAction(
    private val exemptTask: TaskProvider<ExemptExistingApiTask>,
    private val exemptInGraph: Property<Boolean>,
) : Action<GenerateApiWatchdogReportTask> {
    override fun execute(report: GenerateApiWatchdogReportTask) {
        report.mustRunAfter(exemptTask)
        // exemptInGraph is read at execution time, so it must be set before the report task runs.
        report.onlyIf("exemptExistingApi isn't in the task graph") { !exemptInGraph.get() }
    }
}
