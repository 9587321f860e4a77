/*
 * Registers one Kotlin compilation and its report file with the exemption task. The call is
 * deferred until that task is configured, and the project is handed on to addCompilation.
 */
package kotlinx.library.watchdog

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation

internal class ExemptExistingApiCompilationAction(
    private val kotlinCompilation: KotlinCompilation<*>,
    private val reportFile: Provider<RegularFile>,
    private val project: Project,
) : Action<ExemptExistingApiTask> {
    override fun execute(task: ExemptExistingApiTask) {
        task.addCompilation(kotlinCompilation, reportFile, project)
    }
}
