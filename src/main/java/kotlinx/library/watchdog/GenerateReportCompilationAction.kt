/*
 * Registers one Kotlin compilation and its report file with the report-generating task once that
 * task is configured. It matches the exemption task's registration in
 * ExemptExistingApiCompilationAction.
 */
package kotlinx.library.watchdog

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation

internal class GenerateReportCompilationAction(
    private val kotlinCompilation: KotlinCompilation<*>,
    private val reportFile: Provider<RegularFile>,
    private val project: Project,
) : Action<GenerateApiWatchdogReportTask> {
    override fun execute(task: GenerateApiWatchdogReportTask) {
        task.addCompilation(kotlinCompilation, reportFile, project)
    }
}
